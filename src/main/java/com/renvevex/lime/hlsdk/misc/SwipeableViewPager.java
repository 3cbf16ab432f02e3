/*
 * Provides a ViewPager whose paging can be switched off through allowSwiping or its setter. When
 * the flag is false, both touch handlers return false without calling the superclass, so drags are
 * neither taken from child views nor turned into page changes.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A {@link ViewPager} that can be disabled to prevent swiping between pages.
 */
public class SwipeableViewPager extends ViewPager {

    public boolean allowSwiping = true;

    public SwipeableViewPager(Context context) {
        super(context);
    }

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return allowSwiping && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return allowSwiping && super.onTouchEvent(event);
    }

    public void setAllowSwiping(boolean allowSwiping) {
        this.allowSwiping = allowSwiping;
    }
}
