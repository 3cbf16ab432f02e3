/*
 * Maps the integer status codes 0 and 1 to PROCESSING and READY, with fromInt for the reverse
 * lookup.
 */
package com.renvevex.libballyhooj.gss.models;

public enum SessionArTrackingStatus {
    PROCESSING(0), READY(1);

    private final int statusCode;

    SessionArTrackingStatus(int status) {
        this.statusCode = status;
    }

    /**
     * Returns the constant whose code matches. Any other code, such as 5 or -1, falls back to
     * PROCESSING instead of null, so the result is never null.
     */
    public static SessionArTrackingStatus fromInt(int statusInt) {
        for (SessionArTrackingStatus status : values()) {
            if (status.getSessionArTrackingStatus() == statusInt) {
                return status;
            }
        }

        return PROCESSING;
    }

    public int getSessionArTrackingStatus() {
        return statusCode;
    }
}
