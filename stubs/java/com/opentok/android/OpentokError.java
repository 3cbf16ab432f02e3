/*
 * Stand-in of the video service's error type.
 */
package com.opentok.android;

public class OpentokError {
    public enum ErrorDomain { SessionErrorDomain, PublisherErrorDomain, SubscriberErrorDomain }

    public enum ErrorCode { ConnectionTimedOut }

    private final ErrorDomain errorDomain;
    private final ErrorCode errorCode;
    private final String message;

    public OpentokError(ErrorDomain errorDomain, ErrorCode errorCode, String message) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorDomain getErrorDomain() {
        return errorDomain;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
