/*
 * Contract for curves that CurveSmoother.smooth refines: ADDED control points become world points
 * through putNewPointsInTargetSpace, the resampled Bezier is written into the translated-points
 * buffer from getPointsIndex on, then generateTriangles runs; needsUpdate marks pending
 * recomputation.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.models.WorldPoint;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a curve drawing.
 */
public interface SmoothableCurve {
    void generateTriangles();

    LinkedList<ControlPoint> getControlPoints();

    int getPointsIndex();

    /**
     * Get the world space Coordinates for this line.
     */
    FloatBuffer getTranslatedPointsBuffer();

    void setTranslatedPointsBuffer(FloatBuffer buffer);

    List<WorldPoint> getWorldPoints();

    void setNeedsUpdate(boolean needsUpdate);

    void putNewPointsInTargetSpace(Rect bounds, ControlPoint controlPoint);

    boolean isNeedsUpdate();

    void setPointsIndex(int pointsIndex);
}
