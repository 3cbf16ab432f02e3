package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Bound to one manager at construction; that manager and the error go to onAuthenticateError.
 */
public final class HLGssVideoManagerErrback13 implements Errback {
    public final HLGssVideoManager manager;

    public HLGssVideoManagerErrback13(HLGssVideoManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return this.manager.onAuthenticateError(th);
    }
}
