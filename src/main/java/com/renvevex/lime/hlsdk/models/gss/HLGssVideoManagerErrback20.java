package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Carries one manager, fixed at construction, and passes it with the error to onJoinError.
 */
public final class HLGssVideoManagerErrback20 implements Errback {
    public final HLGssVideoManager manager;

    public HLGssVideoManagerErrback20(HLGssVideoManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return this.manager.onJoinError(th);
    }
}
