/*
 * Errback that ignores the error it receives and returns null, so callers share one stateless
 * INSTANCE.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class GssSessionErrback1 implements Errback {
    public static final GssSessionErrback1 INSTANCE = new GssSessionErrback1();

    private GssSessionErrback1() {
    }

    @Override
    public final Object eb(Throwable th) {
        return null;
    }
}
