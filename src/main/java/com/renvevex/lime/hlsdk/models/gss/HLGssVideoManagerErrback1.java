/*
 * Stateless errback that forwards each error unchanged to the static
 * HLGssVideoManager.onDocumentEnterError and returns its result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerErrback1 implements Errback {
    public static final HLGssVideoManagerErrback1 INSTANCE = new HLGssVideoManagerErrback1();

    /**
     * Private constructor keeps INSTANCE the only object.
     */
    private HLGssVideoManagerErrback1() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onDocumentEnterError(th);
    }
}
