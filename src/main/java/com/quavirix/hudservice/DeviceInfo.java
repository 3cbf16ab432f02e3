package com.quavirix.hudservice;

/**
 * The HUD's HC_DEV_INFO report, read from JSON.
 */
public class DeviceInfo {
    public String manId;
    public String prodName;
    public String prodId;
    public String deviceId;
    public String serialNum;
    public String hwVer;
    public String fwVer;
    public String blVer;
}
