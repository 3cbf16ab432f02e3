package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief Start byte of a HUD packet
 */
public enum HUD_StartBYTE {
    SB_ERROR((byte) 0xee);

    private final byte value;
    private static final Map<Byte, HUD_StartBYTE> typesByValue = new HashMap<>();

    HUD_StartBYTE(byte value) {
        this.value = value;
    }

    static {
        for (HUD_StartBYTE type : HUD_StartBYTE.values()) {
            typesByValue.put(type.value, type);
        }
    }

    public static HUD_StartBYTE forValue(byte value) {
        return typesByValue.get(value);
    }
}
