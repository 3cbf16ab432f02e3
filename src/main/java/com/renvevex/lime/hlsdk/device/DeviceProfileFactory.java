/*
 * Picks one DeviceProfile for the running device from its Build manufacturer and product, and
 * serves it as a process-wide singleton.
 */
package com.renvevex.lime.hlsdk.device;

import android.os.Build;

public class DeviceProfileFactory {

    private final DeviceProfile deviceProfile;
    /**
     * Created eagerly at class load, so the choice is made once per process and never revisited.
     */
    private static final DeviceProfileFactory instance = new DeviceProfileFactory();
    private DeviceProfileFactory() {
        if (Build.MANUFACTURER.equalsIgnoreCase("vuzix")) {
            deviceProfile = new VuzixDeviceProfile();
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Realwear inc.") && Build.PRODUCT.equalsIgnoreCase("HMT-1")) {
            deviceProfile = new RealwearDeviceProfile();
        } else {
            deviceProfile = new DefaultDeviceProfile();
        }
    }

    public static DeviceProfileFactory getInstance() {
        return instance;
    }

    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }
}
