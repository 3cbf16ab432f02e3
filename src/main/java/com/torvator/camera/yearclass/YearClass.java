package com.torvator.camera.yearclass;

import com.torvator.camera.CallProfile;

/**
 * The highest call profile the device's CPU is fit for, from its core count and top clock.
 */
public class YearClass {

    private static CallProfile profile;

    private YearClass() {
    }

    public static synchronized CallProfile get() {
        if (profile == null) {
            profile = classify(DeviceInfo.getNumberOfCPUCores(), DeviceInfo.getCPUMaxFreqKHz());
        }
        return profile;
    }

    static CallProfile classify(int cores, long maxFreqKHz) {
        // An unknown clock (-1) is judged by the core count alone.
        if (cores <= 1 || (maxFreqKHz > 0 && maxFreqKHz < 1000000)) {
            return CallProfile.VERY_LOW;
        }
        if (cores < 4 || (maxFreqKHz > 0 && maxFreqKHz < 1500000)) {
            return CallProfile.LOW;
        }
        if (maxFreqKHz > 0 && maxFreqKHz < 2000000) {
            return CallProfile.MEDIUM;
        }
        return cores >= 8 ? CallProfile.HDD : CallProfile.HIGH;
    }
}
