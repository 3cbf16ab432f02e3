/*
 * Profile DeviceProfileFactory picks when both manufacturer and product match its second check:
 * capture size, flash mode and call profile are the same as DefaultDeviceProfile, but auto-login
 * is off and the type is REALWEAR.
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;

import com.torvator.camera.CallProfile;
import com.torvator.camera.yearclass.YearClass;

public final class RealwearDeviceProfile implements DeviceProfile {
    @Override
    public boolean isAutoAcceptIncomingCalls() {
        return false;
    }

    @Override
    public boolean isAutoLogin() {
        // Unlike DefaultDeviceProfile and VuzixDeviceProfile, this ignores the credential getters
        // and is always false.
        return false;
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
        return DeviceType.REALWEAR;
    }
}
