package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Binds a manager and a string at construction and passes both, with the error, to onResourceFetchError.
 */
public final class HLGssVideoManagerErrback11 implements Errback {
    public final String value;
    public final HLGssVideoManager manager;

    public HLGssVideoManagerErrback11(HLGssVideoManager manager, String value) {
        this.manager = manager;
        this.value = value;
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return this.manager.onResourceFetchError(this.value, th);
    }
}
