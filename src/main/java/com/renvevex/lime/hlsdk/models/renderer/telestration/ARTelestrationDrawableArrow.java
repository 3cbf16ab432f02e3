/*
 * Builds and keeps the geometry of a 3D arrow telestration on an AR view: seven vertices, a tail
 * quad and a head triangle, written into a direct float buffer. Touches arrive through addPoint or
 * processNormalizedImagePoint and become image points. From the second point on, processImagePoint
 * hands a snapshot to the camera's task runner, where updateArrowGeometry anchors the first point
 * as base and the latest as tip on a detected plane, a feature point or a virtual plane from
 * computeCameraMatrix. writeArrowVertices fills the buffer under the write half of rwLock and
 * queues vertices and indices to the lock session; render and getVertexIndicesForGSS read under
 * the read half.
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
import com.google.ar.core.Trackable;
import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import timber.log.Timber;

public class ARTelestrationDrawableArrow extends ARTelestration {
    // Default length of the arrow head
    public static final float DEFAULT_HEAD_LENGTH = 0.024f;

    // Default width of the arrow head
    public static final float DEFAULT_HEAD_WIDTH = 0.03f;

    // Default width of an arrow tail
    public static final float DEFAULT_TAIL_WIDTH = 0.0067f;
    /**
     * Seven vertices: A to D for the tail quad, E and F for the head corners and G for the tip.
     * Each vertex takes four floats, hence the 28-float buffers.
     */
    public static final int VERTEX_COUNT = 7;
    // Index order: the tail quad as triangles (A, B, C) and (A, C, D), then the head triangle (E, F, G).
    public static final short[] DEFAULT_2D_VERTEX_INDICES = {0, 1, 2, 0, 2, 3, 4, 5, 6};
    /**
     * These three sizes are read only inside writeArrowVertices, so a setArrowShape call shows up
     * on the next geometry update, not at once.
     */
    private float headWidth;        // Actual width of the arrow's head
    private float headLength;       // Actual length of the arrow's head
    private float tailWidth;       // Actual width of the arrow's tail

    /**
     * Screen-anchored form: delegates with isWorldAnchored false, so addPoint resolves points
     * against the local camera.
     */
    public ARTelestrationDrawableArrow(String uid, String viewerId,
                                       float zValue, String hexColor,
                                       TelestrationLockSession lockSession) {
        this(uid, viewerId, zValue, hexColor, lockSession, false);
    }

    /**
     * Sizes the vertex buffer for 7 vertices of 4 floats (28) and fills the index buffer once.
     * Indices never change afterwards, so getVertexIndicesForGSS always returns the same nine
     * values.
     */
    public ARTelestrationDrawableArrow(String uid, String viewerId,
                                       float zValue, String hexColor,
                                       TelestrationLockSession lockSession,
                                       boolean isWorldAnchored) {
        super(uid, viewerId, zValue, hexColor, isWorldAnchored);
        // Initialize vertex buffer
        vertexBuffer = ByteBuffer.allocateDirect(28 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Initialize index buffer
        indexBuffer = ByteBuffer.allocateDirect(DEFAULT_2D_VERTEX_INDICES.length * Short.BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(DEFAULT_2D_VERTEX_INDICES);
        // Rewinds after the put so later readers start at index 0 instead of at the end of the
        // buffer.
        indexBuffer.position(0);

        this.headWidth = DEFAULT_HEAD_WIDTH;
        this.headLength = DEFAULT_HEAD_LENGTH;
        this.tailWidth = DEFAULT_TAIL_WIDTH;

        // Used as the middle segment of the GSS state paths built in sendUpdateToGSS.
        this.drawableType = "ar_arrows";
        this.lockSession = lockSession;
    }


    /**
     * Only the first point (base) and the last point (tip) matter; points in between are ignored.
     * If anything cannot be resolved the method returns without touching the vertex buffer, so the
     * previous arrow stays on screen.
     */
    private void updateArrowGeometry(List<PointF> points) {
        // The lastpoint represents new update point
        PointF lastPoint = points.get(points.size() - 1);
        PointF baseControlPoint = points.get(0);

        // The hit test is done for the tip only; the base is found by casting its touch onto the
        // plane chosen here.
        HitResult hitResult = hitTest(lastPoint);

        float[] correctionMatrix = new float[16];
        float[] hitPoseMatrix = new float[16];
        float[] transformMatrix = new float[16];
        float[] tipPose = new float[4];
        float[] basePose = new float[4];
        float[] hitResultInWorldCoordinate = new float[4];
        float[] basePoseInWorldCoordinate = new float[4];

        // Becomes true only when both base and tip have local coordinates; it gates the vertex
        // write at the end.
        boolean ready;

        // 1. Compute the correction matrix for drawing
        if (hitResult != null && hitResult.getTrackable() != null) {
            Trackable trackable = hitResult.getTrackable();
            if (trackable instanceof Plane) {
                Plane plane = (Plane) trackable;
                // On a detected plane the arrow's local frame is the plane's center pose, so the
                // arrow lies flat in that plane.
                plane.getCenterPose().toMatrix(correctionMatrix, 0);
            } else if (trackable instanceof com.google.ar.core.Point) {
                com.google.ar.core.Point tapPoint = (com.google.ar.core.Point) trackable;
                // For a feature point the frame comes from computeRelativeMatrix; when it reports
                // failure the update is dropped.
                if (computeRelativeMatrix(correctionMatrix, tapPoint.getPose(), false)) {
                } else {
                    return;
                }
            } else {
                // Any other trackable type gives no usable frame, so nothing is drawn for this
                // update.
                return;
            }

            // Stores the chosen frame together with the hit pose before any vertex is computed.
            setPoseLocked(correctionMatrix, hitResult.getHitPose());

            // 2. Compute the local coordinate of the tip point
            hitResult.getHitPose().toMatrix(hitPoseMatrix, 0);
            // tipPose receives the hit pose expressed against the correction frame;
            // writeArrowVertices later uses only its x and z.
            transformByInverse(tipPose, correctionMatrix, hitPoseMatrix);
            // 3. Compute the local coordinate of the base point
            ready = intersectPlaneFromTouch(hitResultInWorldCoordinate, correctionMatrix, baseControlPoint);
            // The base touch ray met the correction plane, so its world position is turned into a
            // translation matrix, combined with the inverse translation of the frame and mapped
            // into local coordinates like the tip.
            if (ready) {
                float[] inverseMatrix = new float[16];
                computeInverseTranslation(inverseMatrix, correctionMatrix);
                float[] tipTranslateMatrix = new float[16];
                Matrix.setIdentityM(tipTranslateMatrix, 0);
                Matrix.translateM(tipTranslateMatrix, 0, hitResultInWorldCoordinate[0], hitResultInWorldCoordinate[1], hitResultInWorldCoordinate[2]);
                Matrix.multiplyMM(transformMatrix, 0, tipTranslateMatrix, 0, inverseMatrix, 0);
                transformByInverse(basePose, correctionMatrix, transformMatrix);
            }
        } else {
            // No trackable was hit, so both ends are cast onto a virtual plane whose frame comes
            // from computeCameraMatrix.
            Timber.d("Draw the 3D arrow on a virtual plane");
            ready = computeCameraMatrix(correctionMatrix);
            if (ready) {
                // A null hit pose is passed because no real surface was found.
                setPoseLocked(correctionMatrix, null);
                // 2. Compute the local coordinate of the tip point
                ready = intersectPlaneFromTouch(hitResultInWorldCoordinate, correctionMatrix, lastPoint);
                if (ready) {
                    // 3. Compute the local coordinate of the base point
                    boolean validTouch = intersectPlaneFromTouch(basePoseInWorldCoordinate, correctionMatrix, baseControlPoint);
                    if (validTouch) {
                        float[] inverseMatrix = new float[16];
                        computeInverseTranslation(inverseMatrix, correctionMatrix);
                        float[] tipTranslateMatrix = new float[16];
                        Matrix.setIdentityM(tipTranslateMatrix, 0);
                        // In this branch tipTranslateMatrix carries the base point and
                        // basePointTranslateMatrix carries the tip, the reverse of what the names
                        // suggest.
                        Matrix.translateM(tipTranslateMatrix, 0, basePoseInWorldCoordinate[0], basePoseInWorldCoordinate[1], basePoseInWorldCoordinate[2]);
                        Matrix.multiplyMM(transformMatrix, 0, tipTranslateMatrix, 0, inverseMatrix, 0);
                        transformByInverse(basePose, correctionMatrix, transformMatrix);

                        float[] basePointTranslateMatrix = new float[16];
                        Matrix.setIdentityM(basePointTranslateMatrix, 0);
                        Matrix.translateM(basePointTranslateMatrix, 0, hitResultInWorldCoordinate[0], hitResultInWorldCoordinate[1], hitResultInWorldCoordinate[2]);
                        Matrix.multiplyMM(transformMatrix, 0, basePointTranslateMatrix, 0, inverseMatrix, 0);
                        transformByInverse(tipPose, correctionMatrix, transformMatrix);
                    } else {
                        // The tip landed on the plane but the base ray missed it, so no partial
                        // arrow is written.
                        ready = false;
                    }
                }
            }
        }

        // Calculate the vertex coordinate of arrow
        if (ready) {
            // correctionMatrix places the local arrow back into world space for every vertex.
            writeArrowVertices(correctionMatrix, basePose, tipPose);
        }
    }

    /**
     * Returns R·T: a rotation about the Y axis by theta followed by a move of (x, 0, z). Offsets
     * are therefore given in the arrow's own frame, with x along the shaft and z across it.
     * Example: theta = π/2 turns 90°, so an offset of x = 1 ends up at roughly (0, 0, -1) in the
     * frame.
     */
    private float[] buildTransformMatrix(float x, float z, double theta) {
        float[] rotateMatrix = new float[16];
        Matrix.setIdentityM(rotateMatrix, 0);
        Matrix.setRotateM(rotateMatrix, 0, (float) Math.toDegrees(theta), 0f, 1f, 0f);

        float[] translateMatrix = new float[16];
        Matrix.setIdentityM(translateMatrix, 0);
        Matrix.translateM(translateMatrix, 0, x, 0, z);

        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, rotateMatrix, 0, translateMatrix, 0);

        return result;
    }

    /**
     * Boxes every short from index 0 to the limit into an Integer. The buffer is rewound before
     * and after, so repeated calls and later GL reads see it unchanged.
     */
    private Integer[] toIndexArray(ShortBuffer shortBuffer) {
        shortBuffer.position(0);
        int capacity = shortBuffer.limit();
        Integer[] indicesArray = new Integer[shortBuffer.remaining()];
        for (int i = 0; i < capacity; i++) {
            indicesArray[i] = new Integer(shortBuffer.get());
        }
        shortBuffer.position(0);
        return indicesArray;
    }

    /**
     * Runs through the camera's synchronous executor from processImagePoint; the geometry work is
     * identical to the async path.
     */
    private void updateArrowSync(List<PointF> points) {
        updateArrowGeometry(points);
    }

    /**
     * Runs through the camera's asynchronous executor for local touches.
     */
    private void updateArrowAsync(List<PointF> points) {
        updateArrowGeometry(points);
    }

    // Calculate the vertex coordinate of arrow
    private void writeArrowVertices(float[] correctionMatrix, float[] basePose, float[] tipPose) {
        // Direction from base to tip in the local XZ plane; the y component is dropped, so the
        // arrow lies flat in the frame.
        float tipPointInLocalX = tipPose[0] - basePose[0];
        float tipPointInLocalZ = tipPose[2] - basePose[2];


        // Negated because a positive angle in Matrix.setRotateM about +Y turns +x toward -z. With
        // this sign the local +x axis points from base to tip. Example: base (0,0), tip (0,0.1)
        // gives atan2 = π/2, so theta = -π/2, and +x is rotated onto +z, toward the tip.
        double theta = -Math.atan2(tipPointInLocalZ, tipPointInLocalX);

        float[] translateMatrix1 = new float[16];
        Matrix.setIdentityM(translateMatrix1, 0);
        // Tail start vertices hang off the base position and all head vertices hang off the tip
        // position, both at y = 0.
        Matrix.translateM(translateMatrix1, 0, basePose[0], 0f, basePose[2]);
        float[] translateMatrix2 = new float[16];
        Matrix.setIdentityM(translateMatrix2, 0);
        Matrix.translateM(translateMatrix2, 0, tipPose[0], 0f, tipPose[2]);
        float[] correctedVertex = new float[4];
        float[] tmpMatrix = new float[16];

        // Lock for writing
        Lock writeLock = rwLock.writeLock();
        boolean lockObtained = false;
        try {
            // Waits at most 500 ms. If the lock is not obtained in that time, this update is
            // skipped silently and the old vertices remain.
            lockObtained = writeLock.tryLock(500L, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                FloatBuffer vertexWriteBuffer = vertexBuffer;
                vertexWriteBuffer.position(0);
                // A: Start of the tail, negative side
                Matrix.multiplyMM(tmpMatrix, 0, translateMatrix1, 0, buildTransformMatrix(0f, -0.5f * tailWidth, theta), 0);
                // The clone is needed because Matrix.multiplyMM gives undefined results when the
                // output array is also an input.
                Matrix.multiplyMM(tmpMatrix, 0, correctionMatrix, 0, tmpMatrix.clone(), 0);
                Matrix.multiplyMV(correctedVertex, 0, tmpMatrix, 0, ORIGIN_HOMOGENEOUS, 0);
                vertexWriteBuffer.put(correctedVertex);
                // B: Start of the tail, positive side
                Matrix.multiplyMM(tmpMatrix, 0, translateMatrix1, 0, buildTransformMatrix(0f, 0.5f * tailWidth, theta), 0);
                Matrix.multiplyMM(tmpMatrix, 0, correctionMatrix, 0, tmpMatrix.clone(), 0);
                Matrix.multiplyMV(correctedVertex, 0, tmpMatrix, 0, ORIGIN_HOMOGENEOUS, 0);
                vertexWriteBuffer.put(correctedVertex);
                // C: End of the tail, positive side
                Matrix.multiplyMM(tmpMatrix, 0, translateMatrix2, 0, buildTransformMatrix(-headLength, 0.5f * tailWidth, theta), 0);
                Matrix.multiplyMM(tmpMatrix, 0, correctionMatrix, 0, tmpMatrix.clone(), 0);
                Matrix.multiplyMV(correctedVertex, 0, tmpMatrix, 0, ORIGIN_HOMOGENEOUS, 0);
                vertexWriteBuffer.put(correctedVertex);
                // D: End of the tail, negative side
                Matrix.multiplyMM(tmpMatrix, 0, translateMatrix2, 0, buildTransformMatrix(-headLength, -0.5f * tailWidth, theta), 0);
                Matrix.multiplyMM(tmpMatrix, 0, correctionMatrix, 0, tmpMatrix.clone(), 0);
                Matrix.multiplyMV(correctedVertex, 0, tmpMatrix, 0, ORIGIN_HOMOGENEOUS, 0);
                vertexWriteBuffer.put(correctedVertex);
                // E: Corner of the arrow's head, positive side
                Matrix.multiplyMM(tmpMatrix, 0, translateMatrix2, 0, buildTransformMatrix(-headLength, 0.5f * headWidth, theta), 0);
                Matrix.multiplyMM(tmpMatrix, 0, correctionMatrix, 0, tmpMatrix.clone(), 0);
                Matrix.multiplyMV(correctedVertex, 0, tmpMatrix, 0, ORIGIN_HOMOGENEOUS, 0);
                vertexWriteBuffer.put(correctedVertex);
                // F: Corner of the arrow's head, negative side
                Matrix.multiplyMM(tmpMatrix, 0, translateMatrix2, 0, buildTransformMatrix(-headLength, -0.5f * headWidth, theta), 0);
                Matrix.multiplyMM(tmpMatrix, 0, correctionMatrix, 0, tmpMatrix.clone(), 0);
                Matrix.multiplyMV(correctedVertex, 0, tmpMatrix, 0, ORIGIN_HOMOGENEOUS, 0);
                vertexWriteBuffer.put(correctedVertex);
                // G : The tip point of the arrow
                Matrix.multiplyMM(tmpMatrix, 0, translateMatrix2, 0, buildTransformMatrix(0f, 0f, theta), 0);
                Matrix.multiplyMM(tmpMatrix, 0, correctionMatrix, 0, tmpMatrix.clone(), 0);
                Matrix.multiplyMV(correctedVertex, 0, tmpMatrix, 0, ORIGIN_HOMOGENEOUS, 0);
                vertexWriteBuffer.put(correctedVertex);
                // New vertices have been written into the buffer
                vertexWriteBuffer.position(0);
                verticesReady = true;
                // Called while the write lock is still held, so the queued state matches the
                // buffer just written.
                sendUpdateToGSS();
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (lockObtained) {
                writeLock.unlock();
            }
        }
    }

    /**
     * For a world-anchored arrow the point is only normalized and sent to the receiver through the
     * telestration communicator; no local geometry is built here. Otherwise it is mapped to
     * camera-image pixels and processed locally.
     */
    public void addPoint(PointF tappedPoint, RectF drawingBounds) {
        ControlPoint controlPoint = new ControlPoint(tappedPoint);
        if (worldAnchored) {
            HLGssVideoManager manager = HLGssVideoManager.getInstance();
            TelestrationUtil.convertScreenPointToNormalizedImagePoint(controlPoint, drawingBounds, TelestrationUtil.getReceiverVideoSize(manager));
            PointF point = controlPoint.getImagePoint();
            manager.getTelestrationCommunicator().sendImagePoint(getUid(), point);
        } else {
            ARCamera camera = getCamera();
            if (camera == null) {
                // Without a camera there is no video size to map against, so the point is marked
                // FAILED and dropped.
                controlPoint.setState(ControlPoint.State.FAILED);
                return;
            }
            float videoWidth = camera.getVideoWidth();
            float videoHeight = camera.getVideoHeight();
            TelestrationUtil.convertScreenPointToImagePoint(controlPoint, drawingBounds, new SizeF(videoWidth, videoHeight));
            processImagePoint(controlPoint);
        }
    }

    /**
     * Returns null when the read lock is not taken within 100 ms or the wait is interrupted;
     * sendUpdateToGSS then queues nothing.
     */
    public Integer[] getVertexIndicesForGSS() {
        Lock readLock = rwLock.readLock();
        boolean ready = false;
        try {
            ready = readLock.tryLock(100L, TimeUnit.MILLISECONDS);
            if (!ready) {
                return null;
            }
            return toIndexArray(indexBuffer);
        } catch (InterruptedException e) {
            Timber.v(e);
            return null;
        } finally {
            if (ready) {
                readLock.unlock();
            }
        }
    }

    @Override
    public void processImagePoint(ControlPoint controlPoint) {
        processImagePoint(controlPoint, false);
    }

    /**
     * The first accepted point is only stored and false is returned, because an arrow needs a base
     * and a tip. From the second point on, a copy of imagePoints is handed to the camera task, so
     * later additions cannot change the list while the task reads it. readOnly true blocks through
     * executeSyncTask with a 10000 timeout; otherwise the update is queued. A true result means an
     * update was scheduled, not that geometry succeeded.
     */
    public boolean processImagePoint(ControlPoint controlPoint, boolean readOnly) {
        if (controlPoint == null) {
            return false;
        }
        // Points outside the view are not added to imagePoints.
        if (!isPointInView(controlPoint)) {
            return false;
        }
        ARCamera camera = getCamera();
        if (camera == null) {
            return false;
        }
        PointF imagePoint = controlPoint.getImagePoint();
        boolean needToUpdate = !imagePoints.isEmpty();
        imagePoints.add(imagePoint);
        if (!needToUpdate) {
            return false;
        }
        final List<PointF> pointList;
        pointList = new ArrayList<>(imagePoints);
        if (readOnly) {
            camera.executeSyncTask(() -> updateArrowSync(pointList), 10000);
        } else {
            camera.executeAsyncTask(() -> updateArrowAsync(pointList));
        }
        return true;
    }

    /**
     * Used for points that arrive already normalized. The conversion returns null when it cannot
     * map the point, and the update always runs on the synchronous path.
     */
    public boolean processNormalizedImagePoint(PointF normalizedPoint) {
        PointF imagePoint = convertNormalizedPointToImagePoint(normalizedPoint);
        if (imagePoint == null) {
            return false;
        }
        ControlPoint controlPoint = new ControlPoint(normalizedPoint);
        controlPoint.setImagePoint(imagePoint);
        return processImagePoint(controlPoint, true);
    }

    @Override
    public void render(Shader shader, Rect videoBounds) {
        Lock readLock = rwLock.readLock();
        boolean ready = false;
        try {
            // Waits at most 100 ms for the read lock; if a writer holds it longer, this frame
            // draws nothing for the arrow.
            ready = readLock.tryLock(100L, TimeUnit.MILLISECONDS);
            if (!ready) {
                return;
            }
            int mCorrectionMatrixUniform = shader.getUniformLocation("u_ModelMatrix");
            FloatBuffer ModelMatrix = FloatBuffer.wrap(correctionMatrix);
            // The inherited correctionMatrix is uploaded as u_ModelMatrix untransposed, matching
            // the column-major layout used by android.opengl.Matrix.
            GLES30.glUniformMatrix4fv(mCorrectionMatrixUniform, 1, false, ModelMatrix);
            drawVertices(shader, videoBounds);
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (ready) {
                readLock.unlock();
            }
        }
    }

    /**
     * Does nothing without a lock session or when either array is unavailable. Otherwise it queues
     * two REPLACE updates, vertices and then indices, under paths made from drawable type and uid.
     * Each array is wrapped as the single element of the list.
     */
    public void sendUpdateToGSS() {
        if (lockSession != null) {
            Double[] vertexCoordinates = getVerticesForGSS();
            Integer[] vertexIndices = getVertexIndicesForGSS();
            if (vertexCoordinates != null && vertexIndices != null) {
                lockSession.queueOperation(
                        "telestration/" + getDrawableType() + "/" + getUid() + "/surface_vertices",
                        StateOperation.UPDATE, Arrays.asList(new Object[]{vertexCoordinates}), TelestrationQueue.OperationType.REPLACE);
                lockSession.queueOperation(
                        "telestration/" + getDrawableType() + "/" + getUid() + "/surface_vertex_indices",
                        StateOperation.UPDATE, Arrays.asList(new Object[]{vertexIndices}), TelestrationQueue.OperationType.REPLACE);
            }
        }
    }

    /**
     * Set the size of the arrow's head and the width of the tail.
     *
     * @param headWidth  -  width of the arrow's head
     * @param headLength - length of the arrow's head
     * @param tailWidth  - width of the arrow's tail
     */
    public void setArrowShape(float headWidth, float headLength, float tailWidth) {
        // Only stores the sizes; no vertices are rebuilt here.
        this.headWidth = headWidth;
        this.headLength = headLength;
        this.tailWidth = tailWidth;
    }

    /**
     * Update the vertices buffer
     *
     * @param vertices -- FloatBuffer vertices
     */
    public void setVertices(FloatBuffer vertices) {
        // Accepts exactly 28 remaining floats, one full seven-vertex arrow; anything else is
        // ignored.
        if (vertices == null || vertices.remaining() != 28) {
            return;
        }
        Lock writeLock = rwLock.writeLock();
        boolean ready = false;
        try {
            ready = writeLock.tryLock(500L, TimeUnit.MILLISECONDS);
            if (!ready) {
                return;
            }
            if (vertexBuffer == null) {
                vertexBuffer = ByteBuffer.allocateDirect(28 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            }
            vertexBuffer.position(0);
            // The bulk put advances the source buffer's position to its limit, so the caller's
            // buffer is left consumed.
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
            verticesReady = true;
            // Like a local geometry update, outside vertices set here are also queued to the lock
            // session.
            sendUpdateToGSS();
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (ready) {
                writeLock.unlock();
            }
        }
    }

    /**
     * Applies remote state. A color change, compared null-safely, is applied at once. Vertices and
     * the correction matrix are applied only when vertices are present and the write lock is taken
     * within 500 ms. Returns true if either kind of change was applied. Unlike setVertices, this
     * path queues no GSS update.
     */
    public boolean updateFromGss(ARArrow gssArrow) {
        float[] gssVertices = gssArrow.getVertices();
        boolean changed = false;
        String gssColor = gssArrow.getColor();
        float[] gssCorrectionMatrix = gssArrow.getCorrectionMatrix();
        if (!TextUtils.equals(gssColor, hexColor)) {
            setColorHex(gssColor);
            changed = true;
        }
        if (gssVertices.length > 0) {
            Lock writeLock = rwLock.writeLock();
            boolean ready = false;
            try {
                ready = writeLock.tryLock(500L, TimeUnit.MILLISECONDS);
                if (ready) {
                    setVertexBuffer(gssVertices);
                    verticesReady = true;
                    // The remote matrix is copied only when it holds at least as many values as
                    // the local one; a shorter array leaves the current frame in place.
                    if (gssCorrectionMatrix != null && gssCorrectionMatrix.length >= correctionMatrix.length) {
                        System.arraycopy(gssCorrectionMatrix, 0, correctionMatrix, 0, correctionMatrix.length);
                    }
                    changed = true;
                }
            } catch (InterruptedException e) {
                Timber.v(e);
            } finally {
                if (ready) {
                    writeLock.unlock();
                }
            }
        }
        return changed;
    }
}
