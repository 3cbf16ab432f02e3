package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief Hud Command Protocols
 */
public enum HUD_CommandBYTE {
	HC_STATUS          ((byte)0x00), /*!< System Status Read */
	HC_VERSIONS        ((byte)0x01), /*!< System Version Read */
	HC_DEV_INFO        ((byte)0x02), /*!< System Device Information Read */
	HC_DEV_SETTINGS    ((byte)0x03), /*!< System Setting Information Read */
	HC_VERSIONS_EXTRA  ((byte)0x04), /*!< Systerm Version Extra Information Read */
	HC_MODE_UPD        ((byte)0x05), /*!< Set Mode, Independent Mode */
	HC_MODE_QUERY      ((byte)0x0A), /*!< Query Current Mode */
	HC_MODE_SRST       ((byte)0x0F), /*!< Record Current Mode */
	HC_DISP_SIZE       ((byte)0x20), /*!< System Supported Display Size */
	HC_DISP_BRT        ((byte)0x22), /*!< System Supported Display Brightness */
	HC_DISP_ON         ((byte)0x23), /*!< Open Main LCD */
	HC_DISP_INFO       ((byte)0x2F), /*!< System Display Information */
	HC_CAM_START       ((byte)0x30), /*!< System Camera Start */
	HC_CAM_SNAP        ((byte)0x35), /*!< System Camera Snap Capture */
	HC_CAM_STOP        ((byte)0x3A), /*!< System Camera Stop */
	HC_CAM_INFO        ((byte)0x3F), /*!< System Camera Information Setting */
	HC_CFG_SPEN        ((byte)0x40), /*!< System Splash Enable */
	HC_CFG_SPDEL       ((byte)0x41), /*!< System Splash RAW Image Delay */
	HC_CFG_SPIMAGE     ((byte)0x42), /*!< System Splash RAW Image*/
	HC_CFG_AUTRESIZE   ((byte)0x43), /*!< System Image Auto Resize */
	HC_CFG_BL          ((byte)0x44), /*!<  Boot loader */
	HC_CFG_APP         ((byte)0x45), /*!< Application */
	HC_CFG_OEM         ((byte)0x46), /*!< OEM */
	HC_CFG_SETTINGS    ((byte)0x47), /*!< Setting */
	HC_CFG_CUSTOM      ((byte)0x49), /*!< Custom */
	HC_CFG_RESET       ((byte)0x4F), /*!< Restart */
	HC_IMU_DATA        ((byte)0x50), /*!< IMU Sensor Data */
	HC_IMU_STATUS      ((byte)0x51), /*!< IMU Sensor Status */
	HC_IMU_START       ((byte)0x52), /*!< IMU Sensor Start */
	HC_IMU_START_CAL   ((byte)0x53), /*!< IMU Sensor Start Calibration */
	HC_IMU_GET_CAL     ((byte)0x54), /*!< IMU Sensor Get Calibrtion Data */
	HC_IMU_STOP        ((byte)0x5F), /*!< IMU Sensor Stop */
	HC_AUD_INFO        ((byte)0x6F), /*!< Audio Information Setting */
	/**
	 * Values from 0x80 up are negative as Java bytes, e.g. 0x80 is -128. forValue must be given
	 * the same cast byte to find them.
	 */
	HC_DEV_METRICS     ((byte)0x80), /*!< Device Metrics */
	HC_DEV_DEBUG_TERMINAL ((byte)0x81), /*!< Debug Terminal */
	HC_DEV_720_FPS     ((byte)0x82), /*!< Set 720 Frame Rate */

	//value of data type
	HC_IMAGE		   ((byte)0xd0),  /*command to identify data packet is raw image*/
	/**
	 * Data-type bytes sit above 0x7F too, so 0xde is stored as -34.
	 */
	HC_JPEG			   ((byte)0xde),  /*command to identify data packet is jpeg image*/
	HC_RAW			   ((byte)0xdd),  /*command to identify data packet is raw unsigned byte*/
	/**
	 * HudResponsePacket uses this as the command for input shorter than its 12-byte header.
	 */
	HC_ERROR           ((byte)0xee), /*!< Error happended */
	HC_HEART_BEAT      ((byte)0xff);/*!< Heart beat */


	private final byte value;
	private static final Map<Byte, HUD_CommandBYTE> typesByValue = new HashMap<>();

	HUD_CommandBYTE(byte value) {
		this.value = value;
	}

	static {
		// The lookup is filled once, at class load. Each value must stay unique, or the later
		// constant replaces the earlier in the map.
		for (HUD_CommandBYTE type : HUD_CommandBYTE.values()) {
			typesByValue.put(type.value, type);
		}
	}

	public byte value() {
		return value;
	}

	/**
	 * Returns null for any byte not listed, e.g. 0x06. HudResponsePacket stores that null as its
	 * command unchecked.
	 */
	public static HUD_CommandBYTE forValue(byte value) {
		return typesByValue.get(value);
	}
}
