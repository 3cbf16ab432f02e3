package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * No fields, so one INSTANCE is enough; propagateRemoveError's result is returned unchanged.
 */
public final class HLGssVideoManagerErrback12 implements Errback {
    public static final HLGssVideoManagerErrback12 INSTANCE = new HLGssVideoManagerErrback12();

    private HLGssVideoManagerErrback12() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.propagateRemoveError(th);
    }
}
