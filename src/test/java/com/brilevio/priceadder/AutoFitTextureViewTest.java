/*
 * Measures an AutoFitTextureView in a FrameLayout under exact parent sizes and checks the string
 * that measure builds: measured width, measured height and the view's top margin. The parent's
 * longer side is kept and the other side follows the ratio. A 0:0 ratio keeps the parent's size,
 * and a negative ratio throws.
 */
package com.brilevio.priceadder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoFitTextureViewTest {

    /** Gives measured width, height and top margin for a ratio of width:height in a parent of the given size. */
    private static String measure(int ratioWidth, int ratioHeight, int width, int height) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        AutoFitTextureView view = new AutoFitTextureView(parent.getContext());
        parent.addView(view);
        view.setAspectRatio(ratioWidth, ratioHeight);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight() + " "
                + ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).topMargin;
    }

    @Test
    public void theLongerSideStaysAndTheTopMarginCentres() {
        // A 3:4 ratio in 1080x600 keeps the width 1080, so the height is 1080*4/3 = 1440 and the
        // margin (600-1440)/2 = -420.
        assertEquals("1080x1440 -420", measure(3, 4, 1080, 600));
        assertEquals("900x1200 -120", measure(3, 4, 1080, 1200));
        assertEquals("1080x600 0", measure(0, 0, 1080, 600));
    }

    @Test
    public void aNegativeRatioIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> measure(-3, 4, 1080, 600));
    }
}
