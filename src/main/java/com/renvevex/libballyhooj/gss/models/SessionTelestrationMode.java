/*
 * Maps the integer modes 0 and 1 to TWO_D and THREE_D, with fromInt for the reverse lookup.
 */
package com.renvevex.libballyhooj.gss.models;

public enum SessionTelestrationMode {
    TWO_D(0), THREE_D(1);

    private final int mode;

    SessionTelestrationMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns the constant with the matching code. An unmatched value such as 2 falls back to
     * TWO_D, so the result is never null.
     */
    public static SessionTelestrationMode fromInt(int value) {
        for (SessionTelestrationMode mode : values()) {
            if (mode.getSessionTelestrationMode() == value) {
                return mode;
            }
        }
        return TWO_D;
    }

    public int getSessionTelestrationMode() {
        return mode;
    }
}
