/*
 * Sizes the view to a chosen width-to-height ratio and sets its own top margin so the content sits
 * vertically centered in the space it is offered. setAspectRatio stores the ratio and asks for a
 * new layout. onMeasure then works out the top offset once, writes it into the margin layout
 * params, and picks the measured size from the longer side.
 */
package com.brilevio.priceadder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

public class AutoFitTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public boolean offsetSet = false;
    public int offset = 0;
    public int actualWidth = 0;
    public int actualHeight = 0;
    public boolean sizeSet = false;
    private boolean mWithMargin = false;




    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


    }


    /**
     * A zero in either value turns the ratio off, so onMeasure falls back to the offered size;
     * negative values are rejected.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);


        // shift the view up so the scaled preview stays vertically centered
        if(mRatioWidth != 0 && !offsetSet) {
            offset = -(mRatioHeight * width / mRatioWidth - height) / 2;
            offsetSet = true;
        }


        // The cast requires the parent to supply margin layout params, and the margins are
        // rewritten on every measure.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
        params.topMargin = offset;
        params.leftMargin = 0;
        params.rightMargin = 0;
        setLayoutParams(params);

        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // In landscape the full width is kept and the height is derived from it; otherwise the
            // full height is kept and the width is derived, using integer division.
            if (width > height) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }

    }

}
