/*
 * Sets up what the app needs under Robolectric to reach a running preview, and as a test saves a
 * picture of the started window. start() grants the camera permission, registers one back camera
 * whose only stream size is 1440x1080, and builds MainActivity through setup(). It then gives the
 * preview's TextureView a SurfaceTexture and fires the listener's available callback by hand.
 * Idling the main looper lets the camera open and the session configure. ListFragmentTest calls
 * start() for its app tests.
 */
package com.brilevio.priceadder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Starts the app with Robolectric as its host and saves a picture of the window to
 * target/screen.png. A list.txt in the working folder is put in the app's files first.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Does the host's part: the camera permission, one back camera, the activity and its preview's texture. */
    static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity exists, so the fragment's first openCamera opens the camera
        // instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // With a single output size, openCamera's first-size choice is 1440x1080, so the view's
        // ratio is 1080:1440.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1440, 1080)).build());
        ((ShadowCameraManager)Shadow.extract(app.getSystemService(CameraManager.class))).addCamera("0", camera);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextureView texture = controller.get().findViewById(R.id.texture);
        // The texture is set by hand and the listener called directly, and that call is what makes
        // the fragment open the camera.
        texture.setSurfaceTexture(new SurfaceTexture(false));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(),
                texture.getWidth(), texture.getHeight());
        // Runs the camera-open and session callbacks posted to the main looper before the
        // controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void show() throws Exception {
        if (new File("list.txt").exists()) {
            Files.copy(new File("list.txt").toPath(), RuntimeEnvironment.getApplication().getFileStreamPath("list.txt").toPath());
        }
        View window = start().get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() produced.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
