package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.tinysplinej.TinySplineJ;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Tessellates a curve's world points into its translated-points buffer. Only the tail is redone,
 * so each pass resamples about LOOKBACK_POINTS control points.
 */
public class CurveSmoother {
    // Number of subdivisions across the Bezier interpolation
    public static final int SUBDIVISIONS = 10;

    /// This is the minimum number of points required to smooth a curve.
    private static final int MIN_POINTS = 4;
    /// This is the number of reference points back to draw the curve by
    private static final int LOOKBACK_POINTS = 5;
    /// Number of already drawn points whose spline is recomputed when new points are added
    private static final int OVERLAP_POINTS = 4;

    private static ControlPoint getFirstControlPoint(LinkedList<ControlPoint> controlPoints) {
        return controlPoints.size() == 0 ? null : controlPoints.getFirst();
    }

    public static FloatBuffer evaluateBezier(float[] controlPoints) throws Exception {
        // Each control point yields SUBDIVISIONS vertices of 3 floats. For example, 4 points give
        // 40 vertices (120 floats) sampled at steps of 1/40. The input length must be a multiple
        // of 3. A negative library code throws.
        int numVertices = controlPoints.length / 3 * SUBDIVISIONS;
        FloatBuffer bufferOut = FloatBuffer.allocate(
                numVertices * 3);

        int error = TinySplineJ.createBezierCurve(
                3,    /// Order of the spline
                3,    /// Dimensionality of the control points
                controlPoints,
                controlPoints.length / 3,
                1.0f / (float) (numVertices),
                bufferOut.array());

        if (error < 0) {
            throw new Exception("error evaluating curve: " + error);
        }

        return bufferOut;
    }

    private static void updateTranslatedPoints(SmoothableCurve target) {
        // Resample from up to LOOKBACK_POINTS before the last processed point, clamped at the
        // first point.
        int targetStartIndex = target.getPointsIndex() - LOOKBACK_POINTS;
        if (targetStartIndex < 0) {
            targetStartIndex = 0;
        }

        float curveWorldPoints[] = sampleBezier(new ArrayList<>(target.getWorldPoints().subList(targetStartIndex,
                target.getWorldPoints().size())));

        // The number of points to skip over in the bezier buffer
        int skipPoints = target.getPointsIndex() - targetStartIndex - OVERLAP_POINTS;
        int skip = skipPoints > 0 ? skipPoints * SUBDIVISIONS * 3 : 0;

        // The number of points to skip over in the target buffer
        int startPointsCount = target.getPointsIndex() > 0 ? target.getPointsIndex() - OVERLAP_POINTS : 0;
        int start = startPointsCount * SUBDIVISIONS * 3;

        target.getTranslatedPointsBuffer().position(start);
        target.getTranslatedPointsBuffer().put(curveWorldPoints, skip, curveWorldPoints.length - skip).position(0);
        // The next pass resumes from the current end of the world points.
        target.setPointsIndex(target.getWorldPoints().size());
    }

    /**
     * Smooth the points from the draw tree.
     */
    public static boolean smooth(SmoothableCurve target, Rect bounds) {
        // Returns false for a null target or fewer than MIN_POINTS world points; otherwise true,
        // even when nothing was redrawn.
        if (target == null) {
            return false;
        }

        // Locks the curve, then its world-point list, in that order. Other code holding both must
        // take them in the same order to avoid deadlock.
        synchronized (target) {
            ControlPoint first = getFirstControlPoint(target.getControlPoints());
            if (first == null) {
                // This curve has no control points.
                if (target.getWorldPoints().size() < MIN_POINTS) {
                    return false;
                }
            } else {
                ListIterator<ControlPoint> iterator = target.getControlPoints().listIterator(0);

                while (iterator.hasNext()) {
                    ControlPoint controlPoint = iterator.next();
                    // TRANSLATING and TRANSLATED points stay. TRANSLATED ones become DRAWN after
                    // the redraw below and are removed on the following pass.
                    switch (controlPoint.getState()) {
                        case ADDED:
                            target.putNewPointsInTargetSpace(bounds, controlPoint);
                            break;
                        case DRAWN:
                        case FAILED:
                            iterator.remove();
                            break;
                    }
                }

                if (target.getWorldPoints().size() < MIN_POINTS) {
                    return false;
                }

                // Control points were processed, so the curve must be recomputed
                target.setNeedsUpdate(true);
            }

            // This only needs to be computed when points are added
            if (target.isNeedsUpdate()) {
                synchronized (target.getWorldPoints()) {
                    target.setNeedsUpdate(false);
                    // The buffer must be resized before writing, since the world-point count may
                    // have grown.
                    ensureTranslatedBuffer(target);
                    updateTranslatedPoints(target);

                    target.generateTriangles();

                    // Mark the leading TRANSLATED control points as drawn, stopping at the
                    // first control point in another state
                    ListIterator<ControlPoint> iterator = target.getControlPoints().listIterator(0);
                    while (iterator.hasNext()) {
                        ControlPoint controlPoint = iterator.next();
                        if (controlPoint.getState() == ControlPoint.State.TRANSLATED) {
                            controlPoint.setState(ControlPoint.State.DRAWN);
                        } else {
                            break;
                        }
                    }

                    return true;
                }
            }

            return true;
        }
    }


    ///
    // Returns a tessellated Bezier set for the given control points
    ///
    private static float[] sampleBezier(List<WorldPoint> controlPoints) {
        float[] rawControlPoints = new float[controlPoints.size() * 3];
        for (int i = 0; i < controlPoints.size(); i++) {
            WorldPoint p = controlPoints.get(i);
            rawControlPoints[i * 3 + 0] = p.x;
            rawControlPoints[(i * 3) + 1] = p.y;
            rawControlPoints[(i * 3) + 2] = p.z;
        }

        // Same sampling as evaluateBezier, but the library's error code is not checked.
        int numVertices = rawControlPoints.length / 3 * SUBDIVISIONS;
        float bufferOut[] = new float[numVertices * 3];
        TinySplineJ.createBezierCurve(
                3,    /// Order of the spline
                3,    /// Dimensionality of the control points
                rawControlPoints,
                rawControlPoints.length / 3,
                1.0f / (float) (numVertices),
                bufferOut);

        return bufferOut;
    }

    private static void ensureTranslatedBuffer(SmoothableCurve curve) {
        // Sized for the whole curve: points × SUBDIVISIONS × 3 floats × 4 bytes. For example, 20
        // points need 2400 bytes. Native order is used for GL.
        ByteBuffer bb = ByteBuffer.allocateDirect(curve.getWorldPoints().size() * SUBDIVISIONS * 3 * 4);

        bb.order(ByteOrder.nativeOrder());

        if (curve.getTranslatedPointsBuffer() != null) {
            try {
                // Copy the existing data into the resized buffer so it can be reused;
                // if it does not fit, a fresh buffer is used instead
                FloatBuffer temp = bb.asFloatBuffer();
                curve.getTranslatedPointsBuffer().position(0);
                // If the old data does not fit, put throws and the old contents are dropped in
                // favor of an empty buffer.
                temp.put(curve.getTranslatedPointsBuffer()).position(0);
                curve.setTranslatedPointsBuffer(temp);
                return;
            } catch (BufferOverflowException e) {
                // We'll just create a new buffer...
            }
        }

        curve.setTranslatedPointsBuffer(bb.asFloatBuffer());

    }
}
