package com.renvevex.lime.hlsdk.views;

import android.view.MotionEvent;

/**
 * Sees each touch that an InterceptLayout passes down to its children.
 */
public interface InterceptListener {
    boolean onInterceptTouchEvent(MotionEvent event);
}
