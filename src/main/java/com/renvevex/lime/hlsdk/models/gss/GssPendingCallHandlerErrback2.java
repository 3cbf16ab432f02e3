package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Holds no state, so the single shared INSTANCE serves every registration with onErrback2.
 */
public final class GssPendingCallHandlerErrback2 implements Errback {
    public static final GssPendingCallHandlerErrback2 INSTANCE = new GssPendingCallHandlerErrback2();

    private GssPendingCallHandlerErrback2() {
    }

    @Override
    public final Object eb(Throwable th) {
        return GssPendingCallHandler.onErrback2(th);
    }
}
