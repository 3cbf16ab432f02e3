/*
 * Stateless errback forwarding each error to the static HLGssVideoManager.onPageReadyError and
 * returning its result unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerErrback24 implements Errback {
    public static final HLGssVideoManagerErrback24 INSTANCE = new HLGssVideoManagerErrback24();

    /**
     * Private constructor leaves INSTANCE as the sole object.
     */
    private HLGssVideoManagerErrback24() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onPageReadyError(th);
    }
}
