package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief Error byte of a HUD response packet
 */
public enum HUD_ErrorBYTE {
    HE_INVALID_PKT((byte) 0xee);

    private final byte value;
    private static final Map<Byte, HUD_ErrorBYTE> typesByValue = new HashMap<>();

    HUD_ErrorBYTE(byte value) {
        this.value = value;
    }

    static {
        for (HUD_ErrorBYTE type : HUD_ErrorBYTE.values()) {
            typesByValue.put(type.value, type);
        }
    }

    public static HUD_ErrorBYTE forValue(byte value) {
        return typesByValue.get(value);
    }
}
