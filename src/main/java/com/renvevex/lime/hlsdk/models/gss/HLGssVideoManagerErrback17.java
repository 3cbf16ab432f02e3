package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * No captured state; one INSTANCE covers every use, returning what onErrback17 returns.
 */
public final class HLGssVideoManagerErrback17 implements Errback {
    public static final HLGssVideoManagerErrback17 INSTANCE = new HLGssVideoManagerErrback17();

    private HLGssVideoManagerErrback17() {
    }

    @Override
    public final Object eb(Throwable th) {
        return HLGssVideoManager.onErrback17(th);
    }
}
