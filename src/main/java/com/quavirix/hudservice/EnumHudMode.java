/*
 * Maps the HUD mode bytes 0, 1 and 2 to enum constants and back through a lookup map that the
 * static block fills once, when the class loads.
 */
package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief Hud Default Specialized Mode
 */
public enum EnumHudMode {

	HUD_MODE_NORMAL   ((byte) 0),		/*!< Normal mode */
	HUD_MODE_MIRROR   ((byte) 1),		/*!< Mirror mode */
	HUD_MODE_PRESENT  ((byte) 2);	    /*!< Present mode */


	private final byte value;
	private static final Map<Byte, EnumHudMode> typesByValue = new HashMap<>();

	EnumHudMode(byte value) {
		this.value = value;
	}

	static {
		for (EnumHudMode type : EnumHudMode.values()) {
			typesByValue.put(type.value, type);
		}
	}

	public byte value() {
		return value;
	}

	/**
	 * Returns null for any byte other than 0, 1 or 2.
	 */
	public static EnumHudMode forValue(byte value) {
		return typesByValue.get(value);
	}
}
