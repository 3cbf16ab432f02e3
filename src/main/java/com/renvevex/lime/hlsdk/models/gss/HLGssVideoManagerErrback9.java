package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Holds no state, so the single shared INSTANCE serves every registration with propagateMuteError.
 */
public final class HLGssVideoManagerErrback9 implements Errback {
    public static final HLGssVideoManagerErrback9 INSTANCE = new HLGssVideoManagerErrback9();

    private HLGssVideoManagerErrback9() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.propagateMuteError(th);
    }
}
