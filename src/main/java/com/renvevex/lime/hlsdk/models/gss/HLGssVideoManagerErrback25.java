package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Stateless, so the single shared INSTANCE serves every registration with propagateError.
 */
public final class HLGssVideoManagerErrback25 implements Errback {
    public static final HLGssVideoManagerErrback25 INSTANCE = new HLGssVideoManagerErrback25();

    private HLGssVideoManagerErrback25() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.propagateError(th);
    }
}
