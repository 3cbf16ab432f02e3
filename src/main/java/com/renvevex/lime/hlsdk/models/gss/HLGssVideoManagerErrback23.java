package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * No captured state, so one INSTANCE covers every use; the error goes to onDownloadPageError.
 */
public final class HLGssVideoManagerErrback23 implements Errback {
    public static final HLGssVideoManagerErrback23 INSTANCE = new HLGssVideoManagerErrback23();

    private HLGssVideoManagerErrback23() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onDownloadPageError(th);
    }
}
