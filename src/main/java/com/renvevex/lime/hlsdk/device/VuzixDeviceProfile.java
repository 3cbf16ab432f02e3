/*
 * Profile DeviceProfileFactory picks when the manufacturer matches its first check: incoming calls
 * are auto-accepted, capture is a small 170x140, flash is off and the type is VUZIX.
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;
import android.text.TextUtils;

import com.torvator.camera.CallProfile;
import com.torvator.camera.yearclass.YearClass;

public final class VuzixDeviceProfile implements DeviceProfile {
    @Override
    public boolean isAutoAcceptIncomingCalls() {
        return true;
    }

    @Override
    public boolean isAutoLogin() {
        // True only if both credentials are non-empty; both getters return null, so it is false as
        // written.
        return !TextUtils.isEmpty(getAutoLoginUser()) && !TextUtils.isEmpty(getAutoLoginPassword());
    }

    @Override
    public int getPreferredCaptureWidth() {
        // 170x140 is far smaller than the 640x480 the other two profiles ask for.
        return 170;
    }

    @Override
    public int getPreferredCaptureHeight() {
        return 140;
    }

    @Override
    public CallProfile getMaxCallProfile() {
        return YearClass.get();
    }

    @Override
    public String getDefaultCameraFlashMode() {
        return Camera.Parameters.FLASH_MODE_OFF;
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
        return DeviceType.VUZIX;
    }
}
