package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * No captured state; one INSTANCE covers every use, returning what onTurnOffCameraError returns.
 */
public final class HLGssVideoManagerErrback17 implements Errback {
    public static final HLGssVideoManagerErrback17 INSTANCE = new HLGssVideoManagerErrback17();

    private HLGssVideoManagerErrback17() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onTurnOffCameraError(th);
    }
}
