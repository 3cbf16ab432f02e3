package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * No fields; callers share INSTANCE and get null.
 */
public final class GssSessionErrback2 implements Errback {
    public static final GssSessionErrback2 INSTANCE = new GssSessionErrback2();

    private GssSessionErrback2() {
    }

    @Override
    public final Object eb(Throwable th) {
        return null;
    }
}
