package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;

import com.renvevex.libballyhooj.gss.models.WorldPoint;

/**
 * A GL Control point
 */

public class ControlPoint {
    /* Enum state as below for a points.*/
    public enum State {ADDED, TRANSLATING, TRANSLATED, DRAWN, FAILED}

    /**
     * Point refers to the points from the camera or the video received from the broadcaster.
     */
    private PointF imagePoint;
    /* Touch point on the screen.*/
    private PointF touchPoint;
    /* Convert the touch point to world point in the real world.*/
    private WorldPoint translatedPoint;
    /* State of the points as described above.*/
    private State state;

    /*
     * Construct a Control point for a ARTelestration
     */
    public ControlPoint(PointF touchPoint) {
        // A touch starts in ADDED; its image point is filled in later by conversion.
        this.touchPoint = touchPoint;
        this.state = State.ADDED;
    }

    /**
     * Construct a Control point for a ARTelestration
     */
    public ControlPoint(WorldPoint translatedPoint) {
        // Already in world space, so the point starts as TRANSLATED and skips conversion.
        this.translatedPoint = translatedPoint;
        this.state = State.TRANSLATED;
    }

    /**
     * Get the image point.
     */
    public PointF getImagePoint() {
        return imagePoint;
    }

    /**
     * get the state.
     */
    public State getState() {
        return state;
    }

    /**
     * get the touch point.
     */
    public PointF getTouchPoint() {
        return touchPoint;
    }

    /**
     * get the translated point.
     */
    public WorldPoint getTranslatedPoint() {
        return translatedPoint;
    }

    public void setImagePoint(PointF imagePoint) {
        this.imagePoint = imagePoint;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Set the translated world point; a null point marks this control point as failed.
     */
    public void setTranslatedPoint(WorldPoint translatedPoint) {
        State state;
        if (translatedPoint == null) {
            state = State.FAILED;
        } else {
            // A null point keeps the previous translated point and only changes the state.
            this.translatedPoint = translatedPoint;
            state = State.TRANSLATED;
        }

        this.state = state;
    }

    @Override
    public String toString() {
        // Prints the default object identity and the state, not coordinates.
        return super.toString() + " " + state;
    }
}
