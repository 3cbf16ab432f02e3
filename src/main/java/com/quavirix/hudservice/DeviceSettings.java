package com.quavirix.hudservice;

/**
 * The HUD's HC_DEV_SETTINGS report, read from JSON.
 */
public class DeviceSettings {
    public int displayWidth;
    public int displayHeight;
}
