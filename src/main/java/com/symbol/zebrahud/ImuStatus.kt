package com.symbol.zebrahud

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Used to represent the result of obtaining the IMU status.
 * We use the [SerializedName] annotation so Gson knows the JSON key name.
 */
class ImuStatus {
    /**
     * Only an explicit 0 means disabled; any other number, or null, counts as enabled.
     */
    @SerializedName("imu_en")
    @Expose
    private var imuEnabled: Int? = 0

    /**
     * The actual enabled status of the IMU.
     * Assume that the IMU is enabled in case we can't determine the status.
     */
    val isImuEnabled: Boolean
        get() = imuEnabled == null || imuEnabled != 0

}
