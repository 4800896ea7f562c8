package com.torlerex.android.util;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;

/**
 * Widens the touch area of a small indicator, such as the favorite star, by a margin on each
 * side, through a TouchDelegate on its parent. Post it once the indicator is laid out, since it
 * reads the indicator's bounds.
 */
public class IndicatorAreaIncreaser implements Runnable {

    private static final int MARGIN_DP = 16;

    private ImageView indicator;

    public IndicatorAreaIncreaser(ImageView indicator) {
        this.indicator = indicator;
    }

    @Override
    public void run() {
        View parent = (View) indicator.getParent();
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP,
                indicator.getResources().getDisplayMetrics()));

        // The hit rectangle is in the parent's coordinates; touches outside the parent never reach
        // the delegate.
        Rect area = new Rect();
        indicator.getHitRect(area);
        area.inset(-margin, -margin);

        parent.setTouchDelegate(new TouchDelegate(area, indicator));
    }
}
