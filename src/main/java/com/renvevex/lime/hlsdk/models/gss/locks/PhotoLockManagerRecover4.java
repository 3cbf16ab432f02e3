package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;

/**
 * Errback tied to one lock type; onLockAcquireFailed gets it with the error, result returned
 * unchanged.
 */
public final class PhotoLockManagerRecover4 implements Errback {
    public final PhotoLockManager manager;
    /**
     * Fixed at construction because eb receives only the Throwable.
     */
    public final PhotoLockType lockType;

    public PhotoLockManagerRecover4(PhotoLockManager photoLockManager, PhotoLockType photoLockType) {
        this.manager = photoLockManager;
        this.lockType = photoLockType;
    }

    @Override
    public final Object eb(Throwable error) throws Exception {
        return this.manager.onLockAcquireFailed(this.lockType, error);
    }
}
