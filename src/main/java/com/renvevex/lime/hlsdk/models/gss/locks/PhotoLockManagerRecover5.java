package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Errback tied to one LockSession; onSessionLockFailed gets it with the error, result returned
 * unchanged.
 */
public final class PhotoLockManagerRecover5 implements Errback {
    public final PhotoLockManager manager;
    /**
     * Fixed at construction because eb receives only the Throwable.
     */
    public final LockSession session;

    public PhotoLockManagerRecover5(PhotoLockManager photoLockManager, LockSession lockSession) {
        this.manager = photoLockManager;
        this.session = lockSession;
    }

    @Override
    public final Object eb(Throwable error) throws Exception {
        return this.manager.onSessionLockFailed(this.session, error);
    }
}
