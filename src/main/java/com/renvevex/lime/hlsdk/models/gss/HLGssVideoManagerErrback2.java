package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * No fields, so one shared INSTANCE is enough; the error goes straight to onDocumentExitError.
 */
public final class HLGssVideoManagerErrback2 implements Errback {
    public static final HLGssVideoManagerErrback2 INSTANCE = new HLGssVideoManagerErrback2();

    private HLGssVideoManagerErrback2() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onDocumentExitError(th);
    }
}
