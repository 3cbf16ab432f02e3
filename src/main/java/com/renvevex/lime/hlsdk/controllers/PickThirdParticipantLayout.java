/*
 * ConstraintLayout that connects a SideBySideRenderer, built from the left and right participant
 * container ids, to itself only while it is attached to a window. Attaching passes the view to the
 * renderer through attachToView, and detaching calls unregister2, so the renderer's registration
 * follows the view's time on screen.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvevex.lime.hlsdk.R;

public class PickThirdParticipantLayout extends ConstraintLayout {
    /**
     * The field initializer runs for every constructor, so all three get the same renderer.
     */
    private final DualStreamRenderer containerHelper =
            new SideBySideRenderer(R.id.participant_left_container, R.id.participant_right_container);

    public PickThirdParticipantLayout(Context context) {
        super(context);
    }

    public PickThirdParticipantLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickThirdParticipantLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
