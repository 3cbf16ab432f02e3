package com.renvevex.lime.hlsdk.models.renderer.telestration;

/**
 * Hands out increasing depth values in steps of Z_STEP. Every method is synchronized, so
 * concurrent callers get distinct values.
 */
public class TelestrationDepthManager {
    // Step between consecutive Z indices
    private static final float Z_STEP = 0.01f;

    // Minimum Z index needed for consistent rendering of telestrations
    private static final float Z_MIN = 0.0f;

    // Maximum Z index needed for consistent rendering of telestrations
    private static final float Z_MAX = 100.0f;

    private float zIndex;

    public TelestrationDepthManager() {
        zIndex = 0.0f;
    }

    /**
     * Set the Z-index to convert between a camera index and the Z index
     */
    public synchronized void convertAndSet(float orientIndex) {
        // Float.MIN_VALUE stands for no value
        if (orientIndex == Float.MIN_VALUE) {
            return;
        }

        // Scaled by Z_STEP, so an index of 3 stores 0.03.
        setZIndex(orientIndex * Z_STEP);
    }

    private synchronized void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * Get the GL z coordinate from the given zIndex
     */
    public synchronized float getGLZIndex(float zIndex) {
        // Scaled, then clamped to [0, 100]. For example, 250 gives 2.5, and any index above 10000
        // gives 100.
        return Math.max(Math.min(zIndex * Z_STEP, Z_MAX), Z_MIN);
    }

    /**
     * Get the next z index
     */
    public synchronized float getNextZIndex() {
        float result = this.zIndex;
        this.zIndex += Z_STEP;
        // Returns the middle of the reserved slot: with zIndex 0.02 the caller gets 0.025, and the
        // next call starts at 0.03.
        result += Z_STEP / 2;
        return result;
    }

    /**
     * Get the most recent z index
     */
    public synchronized float getZIndex() {
        return zIndex;
    }

    /**
     * Reset the Z-index back to zero
     */
    public synchronized void reset() {
        this.zIndex = 0;
    }

    public synchronized void setZIndexFromGss(float zIndex) {
        // Stored scaled and clamped, so 5 stores 0.05.
        setZIndex(getGLZIndex(zIndex));
    }
}
