package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.List;

/**
 * A LockSession is used to define both the session behavior relating to a single PhotoLock, but
 * also the activity of getting the PhotoLock and sending the appropriate "messages" to it via
 * GSS updates
 */
public interface LockSession<T> {
    /**
     * Queue an operation before sending
     * @param operationType Telestration operation
     * @param path The path to be used as {@link GssStateCommand#path}
     * @param t The data, which may be a List in the case of a multi-op session
     */
    void queueOperation(String path, StateOperation operation, T t, TelestrationQueue.OperationType operationType);

    boolean isCancelled();

    /**
     * Signals that no more operations are expected. The session then sends one last update and
     * ends.
     */
    void markDirty();

    List<GssStateCommand> getCommands();

    long getPeriodMs();

    PhotoLockType getLockType();

    /**
     * The lock manager calls this only after the session's photo lock was acquired.
     */
    void start();

    /**
     * Stops the session's periodic updates.
     */
    void invalidate();
}
