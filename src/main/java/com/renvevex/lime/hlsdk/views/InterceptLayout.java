/*
 * RelativeLayout that lets an optional listener observe every touch event passing through its
 * intercept step while never claiming the gesture, so child views keep receiving it.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class InterceptLayout extends RelativeLayout {

    private InterceptListener interceptListener;

    public InterceptLayout(Context context) {
        super(context);
    }

    public InterceptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void dispatchVisibilityChanged(View changedView, int visibility) {
        // Only delegates to the default handling.
        super.dispatchVisibilityChanged(changedView, visibility);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (interceptListener !=null)
            interceptListener.onInterceptTouchEvent(event);
        // never intercept, so touches still reach the child views
        return false;
    }

    /**
     * The listener may be replaced at any time; passing null stops the notifications.
     */
    public void setOnInterceptTouchEventListener(InterceptListener interceptListener) {
        this.interceptListener = interceptListener;
    }

}
