/*
 * ConstraintLayout that connects an OverlayRenderer, built from the receiver-only and merged-view
 * container ids, to itself only while it is attached to a window. Attaching passes the view to the
 * renderer through attachToView, and detaching calls unregister2, so the renderer's registration
 * follows the view's time on screen.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvevex.lime.hlsdk.R;

public class GiverCameraControlHintLayout extends ConstraintLayout {
    /**
     * The field initializer runs for every constructor, so all three get the same renderer.
     */
    private final DualStreamRenderer containerHelper =
            new OverlayRenderer(R.id.receiver_only_container, R.id.merged_view_container);

    public GiverCameraControlHintLayout(Context context) {
        super(context);
    }

    public GiverCameraControlHintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GiverCameraControlHintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        containerHelper.attachToView(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        containerHelper.unregister2();
    }
}
