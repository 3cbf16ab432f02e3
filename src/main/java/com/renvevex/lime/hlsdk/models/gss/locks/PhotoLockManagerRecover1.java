package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Errback that passes a failure, with its manager, to handleLockError1 and returns that handler's
 * result unchanged.
 */
public final class PhotoLockManagerRecover1 implements Errback {
    public final PhotoLockManager manager;

    public PhotoLockManagerRecover1(PhotoLockManager photoLockManager) {
        this.manager = photoLockManager;
    }

    @Override
    public final Object eb(Throwable error) {
        return PhotoLockManager.handleLockError1(this.manager, error);
    }
}
