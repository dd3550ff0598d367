/*
 * Blocks paging gestures while the pager is disabled, by refusing touches on both the intercept
 * path and the touch path.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * View pager that cannot be swiped while it is disabled.
 */
public class MyViewPager extends ViewPager {
    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, the && skips the parent's handling entirely and the false return leaves
        // the touch unhandled, so it can reach other views.
        return isEnabled() && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }
}
