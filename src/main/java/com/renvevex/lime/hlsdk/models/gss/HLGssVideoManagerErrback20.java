package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Carries one manager, fixed at construction, and passes it with the error to onErrback20.
 */
public final class HLGssVideoManagerErrback20 implements Errback {
    public final HLGssVideoManager manager;

    public HLGssVideoManagerErrback20(HLGssVideoManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object eb(Throwable th) {
        return HLGssVideoManager.onErrback20(this.manager, th);
    }
}
