package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * No captured state, so one INSTANCE covers every use; the error goes to ignoreLeaveError.
 */
public final class HLGssVideoManagerErrback7 implements Errback {
    public static final HLGssVideoManagerErrback7 INSTANCE = new HLGssVideoManagerErrback7();

    private HLGssVideoManagerErrback7() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.ignoreLeaveError(th);
    }
}
