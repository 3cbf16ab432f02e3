package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.Bitmap;

import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;

/**
 * Represents the callbacks of a listener for call-specific events
 */
public interface CallEventListener {
    /**
     * Called when a screen capture is available.
     * @param bitmap: The screen capture.
     */
    void onScreenCaptured(Bitmap bitmap);

    /**
     * Called when a call ends
     * @param reason: A {@link CallFinishedEvent} describing the end of the call.
     */
    void onCallEnded(CallFinishedEvent reason);

    /**
     * Called when a third participant should be invited.
     */
    void onInviteThirdParticipant();
    /**
     * Called when a call is ready.
     * @param callId: The id of the call.
     */
    void onCallReady(String callId);

    /**
     * Called when a call fails.
     * @param error: A string describing the error that occurred.
     */
    void onCallFailed(String error);
}
