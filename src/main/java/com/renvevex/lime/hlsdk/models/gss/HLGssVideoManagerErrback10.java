package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Stateless; callers share INSTANCE, and the error is forwarded unchanged to onStreamIdError.
 */
public final class HLGssVideoManagerErrback10 implements Errback {
    public static final HLGssVideoManagerErrback10 INSTANCE = new HLGssVideoManagerErrback10();

    private HLGssVideoManagerErrback10() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onStreamIdError(th);
    }
}
