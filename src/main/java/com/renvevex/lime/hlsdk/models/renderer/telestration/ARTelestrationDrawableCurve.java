/*
 * Turns a stroke of screen touches into a 3D tube mesh anchored in the AR scene and keeps its
 * points in step with the shared session state. Touches become ControlPoints; placePoint either
 * sends a normalized image point to the remote side for world-anchored curves, or resolves the
 * touch on the camera's async executor into a WorldPoint on a locked plane, which is appended to
 * worldPoints. rebuildBuffers then reads the externally supplied translatedPointsBuffer, builds a
 * three-vertex ring per point, stitches the rings into triangles, and render draws them with the
 * correction matrix. rwLock guards the mesh and correction data: rebuildBuffers and update take
 * the write lock and render takes the read lock, each with a timeout after which that work is
 * skipped.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.SizeF;

import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import timber.log.Timber;

public class ARTelestrationDrawableCurve extends ARTelestration implements SmoothableCurve {
    /**
     * Bytes per ring: VERTEX_COUNT vertices of four floats (x, y, z, w) each, 3 × 4 × 4 = 48.
     */
    private static final int VERTEX_BYTES = 3 * Float.BYTES * 4;
    /**
     * Bytes of indices per joined segment: each of the 3 × 3 edge pairs between two rings adds six
     * indices (two triangles), 54 shorts = 108 bytes.
     */
    private static final int INDEX_BYTES = 3 * 3 * 6 * Short.BYTES;
    /**
     * Vertices per ring around each curve point, giving the tube a triangular cross-section.
     */
    private static final int VERTEX_COUNT = 3;
    private static final float MIN_SEGMENT_LENGTH = 4f / 1000f;
    /**
     * Ring radius: each vertex is pushed this far from its curve point before the rotations, in
     * world units.
     */
    private float segmentOffset = 2f / 1000f;

    /**
     * Read and written only through the SmoothableCurve accessors; update resets it to 0 whenever
     * the point list is replaced.
     */
    private int pointsIndex;
    /**
     * Screen-space input points waiting to be placed; cleared together with worldPoints when
     * update replaces the curve.
     */
    private LinkedList<ControlPoint> controlPoints = new LinkedList<>();
    /**
     * Supplied through setTranslatedPointsBuffer; rebuildBuffers reads consecutive x, y, z triples
     * from it. It is volatile so a buffer set on one thread is seen by the thread that rebuilds.
     */
    private volatile FloatBuffer translatedPointsBuffer = null;

    /**
     * Set by every path here that changes points or colour; it is cleared only through
     * setNeedsUpdate.
     */
    private boolean needsUpdate = false;

    public ARTelestrationDrawableCurve(String uid, String color, final float zIndex,
                                       final String creator) {
        this(uid, color, null, zIndex, creator);
    }

    public ARTelestrationDrawableCurve(String uid, String color, List<WorldPoint> worldPointList,
                                       final float zIndex, final String creator) {
        // No lock session, so later addWorldPoint calls do not queue APPEND operations.
        this(uid, color, worldPointList, zIndex, creator, null, false);
    }

    public ARTelestrationDrawableCurve(String uid, String color, List<WorldPoint> worldPointList,
                                       final float zIndex, final String creator,
                                       final TelestrationLockSession lockSession,
                                       final boolean isWorldAnchored) {
        super(uid, color, zIndex, creator, isWorldAnchored);
        // Initial points go in through addAllWorldPoints before lockSession is assigned, so they
        // are never queued back to the session.
        if (worldPointList != null) addAllWorldPoints(worldPointList);
        this.lockSession = lockSession;
        // Forms the middle of the state paths "telestration/ar_curves/<uid>/world_points" built by
        // the send and queue methods below.
        drawableType = "ar_curves";
    }

    /**
     * Decides how one touch becomes curve data. World-anchored curves are not resolved locally:
     * the point is normalized against the receiver's video size, sent as an image point and marked
     * DRAWN straight after the send. Otherwise the point is mapped to camera-frame pixels and
     * resolved synchronously by processImagePoint.
     */
    private void placePoint(Rect frameViewRect, ControlPoint controlPoint) {
        if (worldAnchored) {
            RectF frameRect = new RectF(frameViewRect);
            SizeF receiverVideoSize = TelestrationUtil.getReceiverVideoSize(
                    HLGssVideoManager.getInstance());
            TelestrationUtil.convertScreenPointToNormalizedImagePoint(controlPoint, frameRect, receiverVideoSize);
            controlPoint.setState(ControlPoint.State.TRANSLATING);
            HLGssVideoManager.getInstance().getTelestrationCommunicator().sendImagePoint(getUid(),
                    controlPoint.getImagePoint());
            controlPoint.setState(ControlPoint.State.DRAWN);
        } else {
            ARCamera camera = getCamera();
            // Without a camera there is no frame size to map against and no executor to run the
            // hit test on.
            if (camera == null) {
                controlPoint.setState(ControlPoint.State.FAILED);
                return;
            }

            float videoWidth = camera.getVideoWidth();
            float videoHeight = camera.getVideoHeight();
            SizeF videoFrameSize = new SizeF(videoWidth, videoHeight);
            RectF frameRect = new RectF(frameViewRect);
            TelestrationUtil.convertScreenPointToImagePoint(controlPoint, frameRect, videoFrameSize);
            processImagePoint(controlPoint);
        }
    }

    // Adds points without generating triangles; used to keep internal data in sync with received curve data
    private void addAllWorldPoints(List<WorldPoint> worldPointList) {
        // Uses the same monitor as the other list mutators; update calls this while also holding
        // the rwLock write lock.
        synchronized(this) {
            worldPoints.addAll(worldPointList);
            setNeedsUpdate(true);
        }
    }

    /**
     * Runs the task on the calling thread, which in requestWorldPoint is the camera's async
     * executor; the result or exception is stored in the task's future.
     */
    private static void runTask(FutureTask task) {
        task.run();
    }

    /**
     * Appends one ring of VERTEX_COUNT vertices around worldPoint. Each vertex is the base class's
     * ORIGIN_HOMOGENEOUS vector moved offset along Z, spun about X by 120° × v, tilted about Z by
     * pitch, turned about Y by yaw, then translated to the point, so the ring lies across a
     * direction that starts on the X axis.
     */
    private void generateVertices(final float[] worldPoint, float offset,
                                  float yaw, float pitch, FloatBuffer localVertexBuffer) {
        float model_translation_data[] = new float[16];
        Matrix.setIdentityM(model_translation_data, 0);
        Matrix.translateM(model_translation_data, 0, 0f, 0f, offset);

        float rotateAroundYData[] = new float[16];
        Matrix.setIdentityM(rotateAroundYData, 0);
        Matrix.setRotateM(rotateAroundYData, 0, (float)Math.toDegrees(yaw),
                0f, 1f, 0f);

        float rotateAroundZData[] = new float[16];
        Matrix.setIdentityM(rotateAroundZData, 0);
        Matrix.setRotateM(rotateAroundZData, 0, (float)Math.toDegrees(pitch),
                0f, 0f, 1f);

        float worldTranslation[] = new float[16];
        Matrix.setIdentityM(worldTranslation, 0);
        Matrix.translateM(worldTranslation, 0,
                worldPoint[0],
                worldPoint[1],
                worldPoint[2]);

        float vertex_homogeneous[] = new float[4];
        float worldSpacePoint[] = new float[16];
        float rotateAroundX[] = new float[16];
        for (int v = 0; v < VERTEX_COUNT; ++v) {
            Matrix.setIdentityM(rotateAroundX, 0);
            Matrix.setRotateM(rotateAroundX, 0, (360f / (float)VERTEX_COUNT) * v,
                    1f, 0f, 0f);
            // multiplyMM(result, lhs, rhs) computes lhs × rhs, so each later factor is applied
            // after the earlier ones; the clones keep the output array from overlapping an input,
            // which Matrix.multiplyMM does not allow.
            Matrix.multiplyMM(worldSpacePoint, 0,
                    rotateAroundX, 0,
                    model_translation_data, 0);
            Matrix.multiplyMM(worldSpacePoint, 0,
                    rotateAroundZData, 0,
                    worldSpacePoint.clone(), 0);
            Matrix.multiplyMM(worldSpacePoint, 0,
                    rotateAroundYData, 0,
                    worldSpacePoint.clone(), 0);
            Matrix.multiplyMM(worldSpacePoint, 0,
                    worldTranslation, 0,
                    worldSpacePoint.clone(), 0);
            Matrix.multiplyMV(vertex_homogeneous, 0,
                    worldSpacePoint, 0,
                    ARTelestration.ORIGIN_HOMOGENEOUS, 0);
            localVertexBuffer.put(vertex_homogeneous);
        }
    }

    /**
     * Adds the ring at pt1, oriented toward pt2, and stitches it to the previous ring. Example:
     * pt1 (0,0,0) and pt2 (0,0,1) give yaw = −atan2(1,0) = −90° about Y, which turns the X axis
     * onto +Z; pitch is 0 because deltaY is 0.
     */
    private void addSegmentGeometry(final float pt1[], final float pt2[],
                                    FloatBuffer vertexBufferBuilder,
                                    ShortBuffer localIndexBuilder) {
        // Count of vertices already written, four floats each; it becomes the index of the new
        // ring's first vertex.
        int localVertexBufferPos = vertexBufferBuilder.position() / 4;
        float deltaX = pt2[0] - pt1[0];
        float deltaY = pt2[1] - pt1[1];
        float deltaZ = pt2[2] - pt1[2];
        float horizontalDistance = (float)Math.sqrt((deltaX * deltaX) + (deltaZ * deltaZ));
        float yaw = (float)-Math.atan2(deltaZ, deltaX);
        float pitch = (float)Math.atan2(deltaY, horizontalDistance);
        generateVertices(pt1, segmentOffset, yaw, pitch, vertexBufferBuilder);

        // The previous ring starts VERTEX_COUNT vertices earlier; the first ring has none before
        // it, so it adds vertices only.
        int firstIndex = localVertexBufferPos - VERTEX_COUNT;
        if (firstIndex < 0) return;

        short previousStartVertices[] = new short[VERTEX_COUNT];
        for (int idx=0; idx < previousStartVertices.length; idx++) {
            previousStartVertices[idx] = (short) (firstIndex + idx);
        }
        short currentEndVertices[] = new short[VERTEX_COUNT];
        for (int idx=0; idx < currentEndVertices.length; idx++) {
            currentEndVertices[idx] = (short) (localVertexBufferPos + idx);
        }
        // Every edge of the previous ring is paired with every edge of the new one, two triangles
        // each: 3 × 3 × 6 = 54 indices, matching INDEX_BYTES.
        for (int prevIdx = 0; prevIdx < VERTEX_COUNT; prevIdx++) {
            int prevNextIdx = (prevIdx + 1) % VERTEX_COUNT;
            for (int curIdx = 0; curIdx < VERTEX_COUNT; curIdx++) {
                int curNextIdx = (curIdx + 1) % VERTEX_COUNT;
                localIndexBuilder.put(previousStartVertices[prevIdx]);
                localIndexBuilder.put(previousStartVertices[prevNextIdx]);
                localIndexBuilder.put(currentEndVertices[curIdx]);
                localIndexBuilder.put(currentEndVertices[curIdx]);
                localIndexBuilder.put(currentEndVertices[curNextIdx]);
                localIndexBuilder.put(previousStartVertices[prevNextIdx]);
            }
        }
    }

    /**
     * Gives the homogeneous point where the touch meets the plane locked in baseMatrix, or null if
     * no pose is locked yet or intersectPlaneFromTouch reports failure.
     */
    private float[] touchToPlanePoint(PointF touchPoint) {
        if (!poseInitialized) return null;
        float screenInWorldSpace[] = new float[4];
        boolean result = intersectPlaneFromTouch(screenInWorldSpace, baseMatrix, touchPoint);
        return result ? screenInWorldSpace : null;
    }

    /**
     * Runs on the camera's async executor. The first point of a stroke locks the drawing plane: a
     * hit on a Plane uses its centre pose, a hit on a feature Point uses a relative matrix, and no
     * hit falls back to a virtual plane from the camera matrix. Any other trackable, or a failed
     * matrix, returns null and leaves the pose unlocked.
     */
    private WorldPoint resolveWorldPoint(PointF touchPoint) throws Exception {
        WorldPoint result = null;
        if (!poseInitialized) {
            float hitMatrix[] = new float[16];
            HitResult hit = hitTest(touchPoint);
            if (hit != null && hit.getTrackable() != null) {
                Trackable t = hit.getTrackable();
                boolean anchorResolved;
                if (t instanceof Plane) {
                    Plane targetPlane = (Plane) t;
                    Pose centerPose = targetPlane.getCenterPose();
                    centerPose.toMatrix(hitMatrix, 0);
                    anchorResolved = true;
                } else if (t instanceof Point) {
                    Point targetPoint = (Point) t;
                    anchorResolved = computeRelativeMatrix(hitMatrix, targetPoint.getPose(), false);
                } else {
                    anchorResolved = false;
                }
                if (anchorResolved) {
                    setPoseLocked(hitMatrix, hit.getHitPose());
                } else {
                    return null;
                }
            } else {
                Timber.d("Draw the 3D curve on a virtual plane");
                boolean anchorResolved = computeCameraMatrix(hitMatrix);
                if (anchorResolved) {
                    setPoseLocked(hitMatrix, (Pose)null);
                } else {
                    return null;
                }
            }
        }
        // Re-read here rather than placed in an else branch, so the call that has just locked the
        // pose can also add its point.
        if (poseInitialized) {
            float[] locPt = touchToPlanePoint(touchPoint);
            if (locPt != null) {
                // Adds the point to worldPoints; the returned point is what the caller's future
                // yields.
                result = addPointFromArray(locPt, worldPoints);
                setNeedsUpdate(true);
            }
        }
        return result;
    }

    /**
     * Rebuilds the mesh from translatedPointsBuffer, sized as ten points per world point. Buffers
     * are filled locally and swapped into vertexBuffer and indexBuffer under the write lock; if
     * the lock isn't obtained within 500 ms, the old mesh stays and verticesReady is left as it
     * was.
     */
    private void rebuildBuffers() {
        // Example: 2 world points give 20 rings, 20 × 48 = 960 bytes (60 vertices) and room for
        // 1080 indices, of which 19 × 54 = 1026 are used because the first ring adds none.
        int controlPointCount = worldPoints.size() * 10;
        FloatBuffer localVertexBuffer = ByteBuffer.allocateDirect(0
                + (controlPointCount * VERTEX_BYTES))
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ShortBuffer localIndexBuffer = ByteBuffer.allocateDirect(0
                + (controlPointCount * INDEX_BYTES))
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        float joints[] = new float[4];joints[3] = 1.f;
        float lastJoints[] = new float[4];lastJoints[3] = 1.f;
        Lock lock = rwLock.writeLock();
        boolean lockObtained = false;
        try {
            lockObtained = lock.tryLock(500, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                for (int idx = 0; idx < controlPointCount; idx++) {
                    // Each step reads point idx into joints and point idx + 1 into lastJoints, six
                    // floats starting at offset idx × 3; the w slots stay 1.
                    if (idx < (controlPointCount - 1)) {
                        translatedPointsBuffer.position(idx * 3 + 0);
                        translatedPointsBuffer.get(joints, 0, 3);
                        translatedPointsBuffer.get(lastJoints, 0, 3);
                    } else { //Last point, swap the two joints.
                        // No point follows the last one, so the previous pair is reversed: the
                        // final ring goes at the last point, oriented back toward the point before
                        // it.
                        float swap[] = new float[4];
                        System.arraycopy(joints, 0, swap, 0, 4);
                        System.arraycopy(lastJoints, 0, joints, 0, 4);
                        System.arraycopy(swap, 0, lastJoints, 0, 4);
                    }
                    addSegmentGeometry(joints, lastJoints, localVertexBuffer, localIndexBuffer);
                }
                // Limits mark the written range and positions rewind to 0, so readers see exactly
                // the generated data.
                localVertexBuffer.limit(localVertexBuffer.position());
                localIndexBuffer.limit(localIndexBuffer.position());
                localVertexBuffer.position(0);
                localIndexBuffer.position(0);
                // Swapped only while holding the write lock, so render, which holds the read lock,
                // never sees a partly built buffer.
                vertexBuffer = localVertexBuffer;
                indexBuffer = localIndexBuffer;
                verticesReady = true;
            }
        } catch (InterruptedException ie) {
            Timber.v(ie);
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }
    }

    /**
     * Sends the whole curve as one UPDATE: a single list of x, y, z values for all points in
     * order, wrapped in an outer list, at the world_points path.
     */
    private void sendWorldPointsUpdate() {
        List<Double> item = new ArrayList<>();
        ArrayList<Object> value = new ArrayList<>();
        for (WorldPoint wp : worldPoints) {
            item.add((double) wp.x);
            item.add((double) wp.y);
            item.add((double) wp.z);
        }
        value.add(item);
        GssStateCommand command = new GssStateCommand("telestration/" + getDrawableType()
                + "/" + getUid() + "/world_points", StateOperation.UPDATE, value);

        HLGssVideoManager.getInstance().getTelestrationCommunicator().sendTelestrationCommands(
                Collections.singletonList(command));
    }

    /**
     * After the base handling, and only with a lock session, the new point is queued as an APPEND
     * of one [x, y, z] list at the world_points path.
     */
    @Override
    public void onPointAdded(WorldPoint newWorldPoint) {
        super.onPointAdded(newWorldPoint);
        if (lockSession != null) {
            ArrayList<Double> item = new ArrayList<>();
            item.add((double) newWorldPoint.x);
            item.add((double) newWorldPoint.y);
            item.add((double) newWorldPoint.z);
            ArrayList<Object> itemWrapper = new ArrayList<>();
            itemWrapper.add(item);
            lockSession.queueOperation("telestration/" + getDrawableType()
                    + "/" + getUid() + "/world_points", StateOperation.APPEND, itemWrapper,
                    TelestrationQueue.OperationType.ADD);
        }
    }

    /**
     * Null is ignored; otherwise the point is queued for placement and the curve is flagged for
     * update.
     */
    public void addControlPoint(ControlPoint control) {
        if(control == null) { return; }
        synchronized(this) {
            controlPoints.add(control);
            setNeedsUpdate(true);
        }
    }

    /**
     * Wraps each screen point in a new ControlPoint; needsUpdate is not set here.
     */
    public void addPoints(List<PointF> pointsList) {
        synchronized(this) {
            for (PointF point : pointsList) {
                ControlPoint control = new ControlPoint(point);
                controlPoints.add(control);
            }
        }
    }

    public void addWorldPoint(WorldPoint newPoint) {
        synchronized (this) {
            worldPoints.add(newPoint);
            // super.onPointAdded is reached only through this call, so it is skipped when
            // there is no lock session.
            if (lockSession != null) onPointAdded(newPoint);
            setNeedsUpdate(true);
        }
    }

    /**
     * Points from the receiver go through addPoint2 rather than addWorldPoint, and this method
     * takes no lock of its own.
     */
    public void addWorldPointFromReceiver(WorldPoint newPoint) {
        addPoint2(newPoint, worldPoints);
        setNeedsUpdate(true);
    }

    /**
     * Wraps resolveWorldPoint in a FutureTask run on the camera's async executor and returns its
     * future at once, or null when there is no camera. A caller that times out does not cancel the
     * task, so a late result can still be added to worldPoints.
     */
    public Future<WorldPoint> requestWorldPoint(PointF touchPoint) {
        ARCamera camera = getCamera();
        if (camera == null) { return null; }
        FutureTask task = new FutureTask<WorldPoint>(() -> resolveWorldPoint(touchPoint));
        camera.executeAsyncTask(() -> {
            runTask(task);
        });
        return task;
    }

    /**
     * Maps a normalized point to image coordinates and resolves it, blocking up to 1 s. A timeout,
     * an exception from resolveWorldPoint, or a null future when there is no camera all end in the
     * catch and yield null.
     */
    public WorldPoint convertNormalizedImagePoint(PointF normalizedImagePoint) {
        WorldPoint result = null;
        PointF imagePoint = convertNormalizedPointToImagePoint(normalizedImagePoint);
        if (imagePoint == null) return result;

        Future<WorldPoint> resultFuture = requestWorldPoint(imagePoint);
        try {
            result = resultFuture.get(1000L, TimeUnit.MILLISECONDS);
        } catch(Exception e) {
            Timber.w(e);
        }

        return result;
    }

    @Override
    public void generateTriangles() {
        // Rebuilds the triangles from the whole translatedPointsBuffer each time rather than
        // extending the old mesh.
        rebuildBuffers();
    }

    @Override
    public LinkedList<ControlPoint> getControlPoints() {
        return controlPoints;
    }

    @Override
    public int getPointsIndex() {
        return pointsIndex;
    }

    @Override
    public FloatBuffer getTranslatedPointsBuffer() {
        return translatedPointsBuffer;
    }

    @Override
    public List<WorldPoint> getWorldPoints() {
        return worldPoints;
    }

    @Override
    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    /**
     * @param controlPoint point with image space coordinates
     */
    @Override
    public void processImagePoint(ControlPoint controlPoint) {
        Timber.v("processImagePoint: %s - %s - %s", controlPoint, controlPoint.getImagePoint(),
                controlPoint.getTouchPoint());
        // Points already marked FAILED are left as they are.
        if (controlPoint.getState() == ControlPoint.State.FAILED) return;

        // Points outside the view fail before any hit test is attempted.
        if (!isPointInView(controlPoint)) {
            controlPoint.setState(ControlPoint.State.FAILED);
            return;
        }

        controlPoint.setState(ControlPoint.State.TRANSLATING);

        // Blocks this thread up to 500 ms for the camera executor. A timeout, an exception from
        // resolveWorldPoint, or a null future when the camera is gone is caught and leads to
        // FAILED below.
        Future<WorldPoint> resultFuture = requestWorldPoint(controlPoint.getImagePoint());
        WorldPoint worldPoint = null;
        try {
            worldPoint = resultFuture.get(500L, TimeUnit.MILLISECONDS);
        } catch(Exception e) {
            Timber.w(e);
        }

        if (worldPoint != null) {
            controlPoint.setTranslatedPoint(worldPoint);
            return;
        }

        // Reached when no world point was obtained, including when resolveWorldPoint returned
        // null.
        controlPoint.setState(ControlPoint.State.FAILED);
    }

    @Override
    public void putNewPointsInTargetSpace(Rect frameViewRect, ControlPoint controlPoint) {
        placePoint(frameViewRect, controlPoint);
    }

    @Override
    public void render(Shader shader, Rect frameViewRect) {
        setupGL();
        // Draws under the read lock with a 100 ms limit; if a rebuild or update holds the write
        // lock longer, this curve is not drawn in this frame. correctionMatrix is uploaded as
        // u_ModelMatrix before the vertices are drawn.
        Lock lock = rwLock.readLock();
        boolean lockObtained = false;
        try {
            lockObtained = lock.tryLock(100, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                int correctionMatrixId = shader.getUniformLocation("u_ModelMatrix");
                GLES30.glUniformMatrix4fv(correctionMatrixId, 1, false,
                        FloatBuffer.wrap(correctionMatrix));
                drawVertices(shader, frameViewRect);
            }
        }  catch(InterruptedException ie) {
            Timber.v(ie);
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }
    }

    @Override
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    @Override
    public void setPointsIndex(int pointsIndex) {
        this.pointsIndex = pointsIndex;
    }

    @Override
    public void setTranslatedPointsBuffer(FloatBuffer translatedPointsBuffer) {
        this.translatedPointsBuffer = translatedPointsBuffer;
    }

    /**
     * Applies a curve received from the session and reports whether points or colour changed.
     * Points are replaced when the curve is flagged as all new, which consumes the flag, or when
     * the point counts differ; a list of the same size with moved points is not applied. If the
     * write lock isn't obtained within 500 ms, nothing changes and false is returned.
     */
    public boolean update(ARCurve gssCurve) {
        boolean updated = false;

        Lock lock = rwLock.writeLock();
        boolean lockObtained = false;
        try {
            lockObtained = lock.tryLock(500, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                if (gssCurve.isAllNewPoints()) {
                    gssCurve.setIsAllNewPoints(false);
                    worldPoints.clear();
                    controlPoints.clear();
                    setPointsIndex(0);
                    List<WorldPoint> points = gssCurve.getPoints();
                    addAllWorldPoints(points);
                    updated = true;
                } else if (gssCurve.getPoints().size() != worldPoints.size()) {
                    // Copied before worldPoints is cleared, so the replacement survives even if
                    // both refer to the same list.
                    List<WorldPoint> worldPointList = new ArrayList<>(gssCurve.getPoints());
                    worldPoints.clear();
                    controlPoints.clear();
                    setPointsIndex(0);
                    addAllWorldPoints(worldPointList);
                    updated = true;
                }

                // TextUtils.equals treats two nulls as equal, so a null colour on both sides is
                // not a change.
                if (!TextUtils.equals(gssCurve.getColor(), hexColor)) {
                    setColorHex(gssCurve.getColor());
                    setNeedsUpdate(true);
                    updated = true;
                }
                float[] correctionMatrix = gssCurve.getCorrectionMatrix();
                // Only a matrix at least as long as the current one is copied, and only its
                // leading entries; this copy does not count as an update.
                if (correctionMatrix != null && correctionMatrix.length >= this.correctionMatrix.length) {
                    System.arraycopy(correctionMatrix, 0, this.correctionMatrix,0,
                            this.correctionMatrix.length);
                }
            }
        } catch (InterruptedException ie) {
            Timber.v(ie);
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }
        return updated;
    }
}
