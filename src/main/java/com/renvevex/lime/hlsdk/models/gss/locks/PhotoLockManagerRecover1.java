package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Errback that passes a failure, with its manager, to onSessionEndFailed and returns that handler's
 * result unchanged.
 */
public final class PhotoLockManagerRecover1 implements Errback {
    public final PhotoLockManager manager;

    public PhotoLockManagerRecover1(PhotoLockManager photoLockManager) {
        this.manager = photoLockManager;
    }

    @Override
    public final Object eb(Throwable error) throws Exception {
        return this.manager.onSessionEndFailed(error);
    }
}
