/*
 * Stand-in of the video service's error type: what its callers read. This stand-in reports no
 * errors, so it makes none.
 */
package com.opentok.android;

public class OpentokError {
    public enum ErrorDomain { }

    public enum ErrorCode { ConnectionTimedOut }

    public ErrorDomain getErrorDomain() {
        return null;
    }

    public ErrorCode getErrorCode() {
        return null;
    }

    public String getMessage() {
        return null;
    }
}
