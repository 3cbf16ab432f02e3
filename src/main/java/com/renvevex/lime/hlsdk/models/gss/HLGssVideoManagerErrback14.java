package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerErrback14 implements Errback {
    public final float[] values;
    public final HLGssVideoManager manager;

    /**
     * Keeps the array reference itself, not a copy, so writes to it afterwards reach onMatrixUpdateError.
     */
    public HLGssVideoManagerErrback14(HLGssVideoManager manager, float[] values) {
        this.manager = manager;
        this.values = values;
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return this.manager.onMatrixUpdateError(this.values, th);
    }
}
