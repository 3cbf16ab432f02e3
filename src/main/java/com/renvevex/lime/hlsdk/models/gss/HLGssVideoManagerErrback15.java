package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Stateless, so the single shared INSTANCE serves every registration with onErrback15.
 */
public final class HLGssVideoManagerErrback15 implements Errback {
    public static final HLGssVideoManagerErrback15 INSTANCE = new HLGssVideoManagerErrback15();

    private HLGssVideoManagerErrback15() {
    }

    @Override
    public final Object eb(Throwable th) {
        return HLGssVideoManager.onErrback15(th);
    }
}
