/*
 * Callbacks an app implements for call end, third-participant invites and screen captures.
 */
package com.renvevex.lime.hlsdk.client;

import android.graphics.Bitmap;

public interface HLClientDelegate {
    void onInviteThirdParticipant();
    void onCallEnded(HLCall call, String reason);
    void onScreenCaptured(HLCall call, Bitmap imageCaptured);
}
