package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Holds no state, so the single shared INSTANCE serves every registration with onPhotoModeGhopError.
 */
public final class HLGssVideoManagerErrback21 implements Errback {
    public static final HLGssVideoManagerErrback21 INSTANCE = new HLGssVideoManagerErrback21();

    private HLGssVideoManagerErrback21() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onPhotoModeGhopError(th);
    }
}
