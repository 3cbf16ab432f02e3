/*
 * Gson model for the camera's 720p framerate reply; a missing or null value reads as 0.
 */
package com.symbol.zebrahud

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class Camera720pFramerate {
    @Expose
    @SerializedName("cam_720fps")
    private var framerateValue: Int? = 0
    val framerate: Int
        get() = framerateValue ?: 0
}
