/*
 * Reports a join outcome as a success flag plus an optional Throwable. The two classification
 * methods pass that throwable to BallyhooExceptionDB only when the join failed.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;

public class GssSessionJoinedEvent {

    private final boolean successful;
    private final Throwable throwable;

    public GssSessionJoinedEvent(boolean successful, Throwable throwable) {
        this.successful = successful;
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Returns false when the join succeeded or no throwable is present, so the library check never
     * receives null; isSessionUserExceeded below follows the same guard order.
     */
    public boolean isSchemaInvalid() {
        return !isSuccessful() && getThrowable() != null && BallyhooExceptionDB.isSchemaInvalidException(getThrowable());
    }

    public boolean isSessionUserExceeded() {
        return !isSuccessful() && getThrowable() != null && BallyhooExceptionDB.isSessionUserExceededException(getThrowable());
    }

    public boolean isSuccessful() {
        return successful;
    }

}
