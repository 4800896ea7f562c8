/*
 * Sizes a FrameLayout to a fixed aspect ratio read from XML attributes. init stores the direction
 * and the two ratio parts once, at construction. onMeasure then keeps one dimension from the
 * parent's spec, derives the other from the ratio, and measures children with both as exact sizes.
 */
package com.torlerex.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torlerex.android.R;

public class AspectRatioFrameLayout extends FrameLayout {

    /**
     * These are the values of aspectDirection; any other value leaves both measured sizes as the
     * parent gave them.
     */
    final int FIXED_WIDTH = 0;
    final int FIXED_HEIGHT = 1;

    private int aspectDirection;
    private int aspectRatioWidth;
    private int aspectRatioHeight;

    public AspectRatioFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout);
        // Absent attributes default to fixed width with a 4:3 ratio.
        aspectDirection = typedArray.getInt(R.styleable.AspectRatioFrameLayout_aspectDirection, FIXED_WIDTH);
        aspectRatioWidth = typedArray.getInt(R.styleable.AspectRatioFrameLayout_aspectRatioWidth, 4);
        aspectRatioHeight = typedArray.getInt(R.styleable.AspectRatioFrameLayout_aspectRatioHeight, 3);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int finalWidth = originalWidth;
        int finalHeight = originalHeight;
        // With the 4:3 default and an 800 px width, the height is 800 * 3 / 4 = 600; integer
        // division truncates, so an 801 px width also gives 600.
        if (aspectDirection == FIXED_WIDTH) {
            finalHeight = originalWidth * aspectRatioHeight / aspectRatioWidth;
        } else if (aspectDirection == FIXED_HEIGHT) {
            finalWidth = originalHeight * aspectRatioWidth / aspectRatioHeight;
        }
        // Both specs are forced to EXACTLY, so the parent's mode (AT_MOST or UNSPECIFIED) is
        // ignored and only its size counts.
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }
}
