package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Bound to one manager at construction; that manager and the error go to onErrback13.
 */
public final class HLGssVideoManagerErrback13 implements Errback {
    public final HLGssVideoManager manager;

    public HLGssVideoManagerErrback13(HLGssVideoManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object eb(Throwable th) {
        return HLGssVideoManager.onErrback13(this.manager, th);
    }
}
