/*
 * Profile for any device DeviceProfileFactory does not match: calls are not auto-accepted, capture
 * is 640x480, flash is automatic and the call profile comes from YearClass.
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;
import android.text.TextUtils;

import com.torvator.camera.CallProfile;
import com.torvator.camera.yearclass.YearClass;

public final class DefaultDeviceProfile implements DeviceProfile {
    @Override
    public boolean isAutoAcceptIncomingCalls() {
        return false;
    }

    @Override
    public boolean isAutoLogin() {
        // Auto-login needs both a non-empty user and a non-empty password; both getters return
        // null here, so this is false.
        return !TextUtils.isEmpty(getAutoLoginUser()) && !TextUtils.isEmpty(getAutoLoginPassword());
    }

    @Override
    public int getPreferredCaptureWidth() {
        return 640;
    }

    @Override
    public int getPreferredCaptureHeight() {
        return 480;
    }

    @Override
    public CallProfile getMaxCallProfile() {
        return YearClass.get();
    }

    @Override
    public String getDefaultCameraFlashMode() {
        return Camera.Parameters.FLASH_MODE_AUTO;
    }

    @Override
    public String getAutoLoginUser() {
        return null;
    }

    @Override
    public String getAutoLoginPassword() {
        return null;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ANDROID;
    }
}
