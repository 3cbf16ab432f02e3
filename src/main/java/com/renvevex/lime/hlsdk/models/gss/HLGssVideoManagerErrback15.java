package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Stateless, so the single shared INSTANCE serves every registration with propagateCoHostError.
 */
public final class HLGssVideoManagerErrback15 implements Errback {
    public static final HLGssVideoManagerErrback15 INSTANCE = new HLGssVideoManagerErrback15();

    private HLGssVideoManagerErrback15() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.propagateCoHostError(th);
    }
}
