/*
 * Swipes reach the support ViewPager only while the view is enabled. When it is disabled, both
 * touch hooks return false without calling super, so the pager neither takes touches away from its
 * pages nor scrolls.
 */
package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Support ViewPager that cannot be swiped while it is disabled.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so no drag tracking starts in super while the pager is disabled.
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() && super.onTouchEvent(event);
    }
}
