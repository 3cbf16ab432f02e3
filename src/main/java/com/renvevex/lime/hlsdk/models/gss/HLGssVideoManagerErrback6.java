package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Stateless; INSTANCE is shared, and the result of onListResourcesError is returned as is.
 */
public final class HLGssVideoManagerErrback6 implements Errback {
    public static final HLGssVideoManagerErrback6 INSTANCE = new HLGssVideoManagerErrback6();

    private HLGssVideoManagerErrback6() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onListResourcesError(th);
    }
}
