package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Holds no state, so the single shared INSTANCE serves every registration with onAuthError.
 */
public final class GssPendingCallHandlerErrback2 implements Errback {
    public static final GssPendingCallHandlerErrback2 INSTANCE = new GssPendingCallHandlerErrback2();

    private GssPendingCallHandlerErrback2() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return GssPendingCallHandler.onAuthError(th);
    }
}
