/*
 * Stateless errback passing each error to the static HLGssVideoManager.onTurnOnCameraError and
 * returning whatever that method returns.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerErrback18 implements Errback {
    public static final HLGssVideoManagerErrback18 INSTANCE = new HLGssVideoManagerErrback18();

    private HLGssVideoManagerErrback18() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        // Exceptions from onTurnOnCameraError propagate out of eb.
        return HLGssVideoManager.onTurnOnCameraError(th);
    }
}
