/*
 * Maps a packet's raw start byte to its enum constant. forValue compares against each constant in
 * turn and returns null for an unknown byte.
 */
package com.quavirix.hudservice;

/**
 * @brief Start byte of a HUD packet
 */
public enum HUD_StartBYTE {
    SB_ERROR((byte) 0xee);

    private final byte value;

    HUD_StartBYTE(byte value) {
        this.value = value;
    }

    public static HUD_StartBYTE forValue(byte value) {
        for (HUD_StartBYTE type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
