/*
 * Defines six video call quality presets, each pairing a capture resolution and capture frame rate
 * with a rendering frame rate and a display label. Each preset carries an explicit index that
 * equals its declaration position (0 to 5), and lookup, maxOrdinal and toString use that index
 * rather than the enum's built-in ordinal.
 */
package com.torvator.camera;

public enum CallProfile {

    /**
     * Arguments are index, width, height, capture FPS, render FPS and label; for example, MEDIUM
     * captures 640x480 at 15 fps and renders at 60.
     */
    VUZIX(0, 176, 144, 10, 15, "Low"),
    VERY_LOW(1, 352, 288, 15, 30, "Low"),
    LOW(2, 480, 320, 15, 30, "360p"),
    MEDIUM(3, 640, 480, 15, 60, "480p"),
    HIGH(4, 1280, 720, 15, 60, "720p"),
    /**
     * Same resolution and label as HIGH, differing only in its 30 fps capture rate.
     */
    HDD(5, 1280, 720, 30, 60, "720p");

    public final int index;
    public final String qualityLabel;
    public final int capturingFPS;
    public final int capturingHeight;
    public final int capturingWidth;
    public final int renderingFPS;

    /**
     * Scans linearly on the explicit index and returns null for any value outside 0 to 5, such as
     * lookup(6), so callers must check the result.
     */
    public static CallProfile lookup(int ordinal) {
        for(CallProfile profile : CallProfile.values()) {
            if(ordinal == profile.getOrdinal()) {
                return profile;
            }
        }
        return null;
    }

    public static int maxOrdinal(){
        // Relies on HDD having the highest index, which is 5.
        return HDD.getOrdinal();
    }

    private CallProfile(int index, int _capturingWidth, int _capturingHeight, int _capturingFPS, int _renderingFPS, String _qualityLabel) {

        this.index = index;
        this.capturingWidth = _capturingWidth;
        this.capturingHeight = _capturingHeight;
        this.capturingFPS = _capturingFPS;
        this.renderingFPS = _renderingFPS;
        this.qualityLabel = _qualityLabel;
    }

    public int getCapturingFPS(){
        return this.capturingFPS;
    }

    public int getCapturingHeight(){
        return this.capturingHeight;
    }

    public int getCapturingWidth(){
        return this.capturingWidth;
    }

    public String getName() {
        return qualityLabel;
    }

    public int getOrdinal() {
        return this.index;
    }

    public int getRenderingFPS(){
        return this.renderingFPS;
    }

    @Override
    public String toString() {
        return "CallProfile[ordinal=" + this.getOrdinal() + "]";
    }
}
