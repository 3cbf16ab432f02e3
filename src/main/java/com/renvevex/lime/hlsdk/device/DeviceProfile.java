/*
 * Per-device settings read by the SDK, such as capture size, login defaults and whether incoming
 * calls are accepted automatically.
 */
package com.renvevex.lime.hlsdk.device;

import com.torvator.camera.CallProfile;

public interface DeviceProfile {
    boolean isAutoAcceptIncomingCalls();
    boolean isAutoLogin();
    int getPreferredCaptureWidth();
    int getPreferredCaptureHeight();
    CallProfile getMaxCallProfile();
    String getDefaultCameraFlashMode();
    String getAutoLoginUser();
    String getAutoLoginPassword();
    DeviceType getDeviceType();
}
