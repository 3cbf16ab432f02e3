package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Stateless, so callers reuse INSTANCE; whatever onNavigationModeError returns is handed back unchanged.
 */
public final class HLGssVideoManagerErrback3 implements Errback {
    public static final HLGssVideoManagerErrback3 INSTANCE = new HLGssVideoManagerErrback3();

    private HLGssVideoManagerErrback3() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onNavigationModeError(th);
    }
}
