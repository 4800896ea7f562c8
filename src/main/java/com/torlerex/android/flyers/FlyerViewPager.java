/*
 * A ViewPager whose paging by touch can be switched off with setSwipeDisabled, while pages can
 * still be changed in code.
 */
package com.torlerex.android.flyers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FlyerViewPager extends ViewPager {

    private boolean swipeDisabled;

    public FlyerViewPager(Context context) {
        super(context);
    }

    public FlyerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isSwipeDisabled()) {
            try {
                // Any exception thrown by ViewPager's interception is swallowed and treated as not
                // intercepting, so the touch passes to the child views.
                return super.onInterceptTouchEvent(event);
            } catch (Exception ignored) { }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isSwipeDisabled()) {
            // Returning false while disabled means the pager consumes no drag, so no page turns by
            // swipe.
            return false;
        }
        return super.onTouchEvent(event);
    }

    public boolean isSwipeDisabled() {
        return swipeDisabled;
    }

    public void setSwipeDisabled(boolean swipeDisabled) {
        this.swipeDisabled = swipeDisabled;
    }
}
