/*
 * Video publishing levels given as width, height and frame rate, where AUDIO_ONLY sets all three
 * to zero.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

enum class VideoQuality(val width: Int, val height: Int, val fps: Int) {
    AUDIO_ONLY(0, 0, 0),
    LOWEST(352, 288, 5),
    LOW(352, 288, 15),
    MEDIUM(640, 480, 15),
    HIGH(1280, 720, 15)
}
