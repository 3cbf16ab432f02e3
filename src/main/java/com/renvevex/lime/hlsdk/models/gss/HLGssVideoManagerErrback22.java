/*
 * Errback that hands each error to the static HLGssVideoManager.onUploadResourceError, so it needs
 * no manager object.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Stateless; callers reuse INSTANCE, and onUploadResourceError's result is returned unchanged.
 */
public final class HLGssVideoManagerErrback22 implements Errback {
    public static final HLGssVideoManagerErrback22 INSTANCE = new HLGssVideoManagerErrback22();

    /**
     * Private, so INSTANCE is the only object.
     */
    private HLGssVideoManagerErrback22() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return HLGssVideoManager.onUploadResourceError(th);
    }
}
