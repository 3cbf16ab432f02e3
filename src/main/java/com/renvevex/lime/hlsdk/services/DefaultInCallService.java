/*
 * Fallback InCallService whose three callbacks each only log a Timber warning telling the
 * integrator to override InCallService and set it in HLClient; it handles no call state or
 * captured image.
 */
package com.renvevex.lime.hlsdk.services;

import android.graphics.Bitmap;

import com.renvevex.lime.hlsdk.client.HLCall;

import timber.log.Timber;

public class DefaultInCallService extends InCallService {

    @Override
    public void onCallEnded(HLCall call, String reason) {
        Timber.w("Default service onCallEnded. Override InCallService and set in HLClient");
    }

    @Override
    public void onInviteThirdParticipant() {
        Timber.w("Default service onInviteThirdParticipant. Override InCallService and set in HLClient");
    }

    @Override
    public void onScreenCaptured(HLCall call, Bitmap image) {
        Timber.w("Default service onScreenCaptured. Override InCallService and set in HLClient");
    }
}
