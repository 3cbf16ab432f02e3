/*
 * Maps a raw error byte from a HUD response to its enum constant. forValue does a linear scan and
 * returns null when nothing matches.
 */
package com.quavirix.hudservice;

/**
 * @brief Error byte of a HUD response packet
 */
public enum HUD_ErrorBYTE {
    HE_INVALID_PKT((byte) 0xee);

    private final byte value;

    HUD_ErrorBYTE(byte value) {
        this.value = value;
    }

    public static HUD_ErrorBYTE forValue(byte value) {
        for (HUD_ErrorBYTE type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
