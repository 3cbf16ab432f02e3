package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief Control byte of a HUD packet
 */
public enum HUD_ControlBYTE {
    CB_ERROR((byte) 0xee);

    private final byte value;
    private static final Map<Byte, HUD_ControlBYTE> typesByValue = new HashMap<>();

    HUD_ControlBYTE(byte value) {
        this.value = value;
    }

    static {
        for (HUD_ControlBYTE type : HUD_ControlBYTE.values()) {
            typesByValue.put(type.value, type);
        }
    }

    public static HUD_ControlBYTE forValue(byte value) {
        return typesByValue.get(value);
    }
}
