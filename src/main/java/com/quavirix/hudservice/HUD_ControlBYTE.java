/*
 * Maps a raw control byte from a HUD packet to its enum constant. forValue scans the constants and
 * returns null for an unlisted byte.
 */
package com.quavirix.hudservice;

/**
 * @brief Control byte of a HUD packet
 */
public enum HUD_ControlBYTE {
    CB_ERROR((byte) 0xee);

    private final byte value;

    HUD_ControlBYTE(byte value) {
        this.value = value;
    }

    public static HUD_ControlBYTE forValue(byte value) {
        for (HUD_ControlBYTE type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
