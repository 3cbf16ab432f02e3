package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * No fields, so one shared INSTANCE is enough; the error goes to onFreezeUploadError.
 */
public final class HLGssVideoManagerErrback19 implements Errback {
    public static final HLGssVideoManagerErrback19 INSTANCE = new HLGssVideoManagerErrback19();

    private HLGssVideoManagerErrback19() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onFreezeUploadError(th);
    }
}
