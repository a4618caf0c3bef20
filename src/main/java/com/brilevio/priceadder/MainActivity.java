package com.brilevio.priceadder;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the camera preview above the list.
 */
public class MainActivity extends AppCompatActivity {

    public static Bitmap nextBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.camera_container, new Camera2BasicFragment())
                    .add(R.id.list_container, ListFragment.newInstance())
                    .commit();
        }
    }
}
