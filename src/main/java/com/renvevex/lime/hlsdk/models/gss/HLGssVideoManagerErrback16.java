package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Holds nothing, so callers share INSTANCE; the error goes straight to onUndoError.
 */
public final class HLGssVideoManagerErrback16 implements Errback {
    public static final HLGssVideoManagerErrback16 INSTANCE = new HLGssVideoManagerErrback16();

    private HLGssVideoManagerErrback16() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onUndoError(th);
    }
}
