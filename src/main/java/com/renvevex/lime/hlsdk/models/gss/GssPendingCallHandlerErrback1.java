package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Bound to one handler at construction; that handler and the error go to onPendingCallError.
 */
public final class GssPendingCallHandlerErrback1 implements Errback {
    public final GssPendingCallHandler handler;

    public GssPendingCallHandlerErrback1(GssPendingCallHandler handler) {
        this.handler = handler;
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return this.handler.onPendingCallError(th);
    }
}
