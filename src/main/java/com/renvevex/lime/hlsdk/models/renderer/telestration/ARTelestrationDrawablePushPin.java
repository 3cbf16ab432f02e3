/*
 * Places a telestration push pin in the AR scene and keeps its model matrix in step with shared
 * state. A screen or normalized image point is hit-tested, and a placement matrix is built from
 * what was hit: tilted on a vertical plane, the hit pose on a horizontal one, a pure translation
 * on a feature point or a virtual plane. setPoseLocked stores that matrix, derives the normal and
 * model matrices and queues the model matrix on the lock session. Matrix reads and writes go
 * through the inherited rwLock with timed tryLock calls, so a call that cannot get the lock in
 * time does nothing or returns null. Remote poses arrive through updateFromGss, render copies the
 * matrices into shader uniforms, and detectCollision tests the camera against a small cylinder
 * around the pin.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.SizeF;

import com.google.ar.core.Anchor;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import timber.log.Timber;

/**
 * Draw the push pin in AR
 */

public class ARTelestrationDrawablePushPin extends ARTelestration {
    /* Upper bound of the collision volume along the pin's axis */
    private static final float COLLISION_MAX_HEIGHT = 0.05f;
    /* Lower bound of the collision volume along the pin's axis */
    private static final float COLLISION_MIN_HEIGHT = -0.005f;
    /*Half of the top width*/
    private static final float COLLISION_RADIUS = 0.025f;
    /*Orientation of the push pin either horizontal or vertical to the plane.*/
    private Orientation orientation = Orientation.ANY;
    /* Normal matrix: transposed inverse of the placement matrix. */
    private float[] normalMatrix;
    /* Model matrix: correction matrix multiplied by the base matrix. */
    private float[] modelMatrix;

    /**
     * Same as the six-argument constructor with worldAnchored false, so updatePosition places the
     * pin on this device.
     */
    public ARTelestrationDrawablePushPin(String uid,
                                         String ownerId,
                                         float z,
                                         String hexColor,
                                         TelestrationLockSession lockSession) {
        this(uid, ownerId, z, hexColor, lockSession, false);
    }

    /**
     * With worldAnchored true, updatePosition sends the normalized point through the telestration
     * communicator instead of placing the pin locally.
     */
    public ARTelestrationDrawablePushPin(String uid,
                                         String ownerId,
                                         float z,
                                         String hexColor,
                                         TelestrationLockSession lockSession,
                                         boolean worldAnchored) {
        super(uid, ownerId, z, hexColor, worldAnchored);
        normalMatrix = new float[16];
        modelMatrix = new float[16];

        // The drawable type forms the middle of the path that publishPose queues,
        // "telestration/ar_push_pins/<uid>/pose".
        this.drawableType = "ar_push_pins";
        this.lockSession = lockSession;

        //Initialize to identity matrix
        Matrix.setIdentityM(normalMatrix, 0);
        // Identity matrices keep render, getModelMatrix and getPoseForGss well defined before the
        // first placement.
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * placeAtControlPoint and placeAtControlPointAsync both place at the control point's image
     * point; they differ only in which camera task runs them in processImagePoint.
     */
    private void placeAtControlPoint(ControlPoint controlPoint) {
        placeAtImagePoint(controlPoint.getImagePoint());
    }

    private void placeAtControlPointAsync(ControlPoint controlPoint) {
        placeAtImagePoint(controlPoint.getImagePoint());
    }

    public void placeAtImagePoint(PointF screenPoint) {
        if (screenPoint == null) return;

        // A hit on a plane or feature point yields a pose tied to real geometry; no hit, or a hit
        // with a null trackable, falls through to the virtual-plane branch.
        HitResult hit = hitTest(screenPoint);
        Orientation placingOrientation;
        if (hit != null && hit.getTrackable() != null) {
            Trackable trackable = hit.getTrackable();
            if (trackable instanceof Plane) {
                Plane plane = (Plane) trackable;
                switch (plane.getType()) {
                    case VERTICAL:
                        //Arrange pin orientation at a slightly inclined angle
                        float[] planeMatrix = new float[16];
                        // The plane's center rotation, not the hit pose, orients the pin, so pins
                        // on the same plane get the same tilt.
                        plane.getCenterPose().extractRotation().toMatrix(planeMatrix, 0);

                        float[] translation = new float[16];
                        // The hit pose applied to ORIGIN_HOMOGENEOUS gives the hit position; only
                        // its first three components are used as the translation.
                        float[] point = hit.getHitPose().transformPoint(ORIGIN_HOMOGENEOUS);

                        Matrix.setIdentityM(translation, 0);
                        Matrix.translateM(translation, 0, point[0], point[1], point[2]);

                        float[] rotate = new float[16];

                        Matrix.setIdentityM(rotate, 0);
                        float angle = -45.0f; // at -45 degrees
                        Matrix.rotateM(rotate, 0, angle, 1f, 0f, 0.2f);
                        float[] tempMatrix = new float[16];
                        // rotate × planeMatrix applies the plane rotation first and then the -45
                        // degree tilt about the axis (1, 0, 0.2) in world axes.
                        Matrix.multiplyMM(tempMatrix, 0, rotate, 0, planeMatrix, 0);
                        planeMatrix = tempMatrix;

                        float[] poseMatrix = new float[16];
                        // The translation is applied last, moving the tilted pin to the hit point:
                        // pose = translation × tilt × plane rotation.
                        Matrix.multiplyMM(poseMatrix, 0, translation, 0, planeMatrix, 0);
                        setPoseLocked(poseMatrix, hit.getHitPose());

                        placingOrientation = Orientation.VERTICAL;

                        break;
                    case HORIZONTAL_UPWARD_FACING:
                    case HORIZONTAL_DOWNWARD_FACING:
                        float[] matrix = new float[16];
                        // On horizontal planes the full hit pose, rotation included, becomes the
                        // placement matrix.
                        hit.getHitPose().toMatrix(matrix, 0);
                        setPoseLocked(matrix, hit.getHitPose());
                        placingOrientation = Orientation.HORIZONTAL;

                        break;
                    // Other plane types return here, leaving the pose and orientation unchanged.
                    default:
                        return;
                }

            } else if (trackable instanceof Point) {
                float[] matrix = new float[16];
                // Only the hit position is kept, so on a feature point the pin stays aligned with
                // the world axes.
                float[] point = hit.getHitPose().transformPoint(ORIGIN_HOMOGENEOUS);

                Matrix.setIdentityM(matrix, 0);
                Matrix.translateM(matrix, 0, point[0], point[1], point[2]);
                setPoseLocked(matrix, hit.getHitPose());

                placingOrientation = Orientation.ANY;
            } else {
                // Any other trackable type leaves the pose and orientation unchanged.
                Timber.e("Unsupported Trackable");

                return;
            }
        } else {
            Timber.d("Draw the 3D push pin on a virtual plane");

            float[] cameraMatrix = new float[16];
            // If the camera matrix or the intersection of the touch with the virtual plane can't
            // be computed, the method returns before touching the pose.
            if (!computeCameraMatrix(cameraMatrix)) return;

            float[] origin = new float[4];
            if (!intersectPlaneFromTouch(origin, cameraMatrix, screenPoint)) return;

            float[] translation = new float[16];

            Matrix.setIdentityM(translation, 0);
            Matrix.translateM(translation, 0, origin[0], origin[1], origin[2]);
            // A null Pose is passed because no trackable backs this position.
            setPoseLocked(translation, null);

            placingOrientation = Orientation.ANY;
        }

        // orientation is written only after a pose was set; every early return keeps the previous
        // value.
        orientation = placingOrientation;
    }

    @Override
    public void setPoseLocked(float[] baseMatrix, Pose pose) {
        if (baseMatrix == null) return;

        Lock lock = rwLock.writeLock();
        boolean lockObtained = false;
        try {
            // The write lock is tried for up to 500 ms; on timeout or interrupt the new pose is
            // dropped without any error to the caller.
            lockObtained = lock.tryLock(500, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                float[] inverse = new float[16];
                Matrix.invertM(inverse, 0, baseMatrix, 0);
                // The normal matrix is the transposed inverse of the baseMatrix argument, so
                // correctionMatrix has no effect on it.
                Matrix.transposeM(normalMatrix, 0, inverse, 0);

                setAnchorPose(baseMatrix, pose);

                // This reads this.baseMatrix, the field, after setAnchorPose, so the model matrix
                // is correctionMatrix × whatever setAnchorPose left in that field.
                Matrix.multiplyMM(modelMatrix, 0, correctionMatrix, 0, this.baseMatrix, 0);
                // Publishing while the write lock is still held makes the queued matrix the one
                // just computed.
                publishPose();
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }
    }

    public boolean canRender() {
        // True once a pose has been set; setModelMatrix is one of the paths that sets it.
        return poseInitialized;
    }

    public void publishPose() {
        // Nothing is queued before a pose exists or when there is no lock session.
        if (!poseInitialized || lockSession == null) return;

        // The 16 floats are widened to doubles and queued as a single-element list under the
        // REPLACE operation type.
        ArrayList<Double> mat = new ArrayList<>(16);
        for (float f : this.modelMatrix) {
            mat.add((double) f);
        }

        if (lockSession != null) {
            lockSession.queueOperation("telestration/" + getDrawableType() + "/" + getUid() + "/pose",
                    StateOperation.UPDATE,
                    Collections.singletonList(mat),
                    TelestrationQueue.OperationType.REPLACE);
        }
    }

    public boolean detectCollision(float[] cameraMatrix) {
        if (!poseInitialized) return false;

        // modelMatrix is read here without taking rwLock.
        float[] truePpLocationMatrix = modelMatrix;

        // Invert the true location matrix of the push pin
        float[] poseLocInverse = new float[16];
        Matrix.invertM(poseLocInverse, 0, truePpLocationMatrix, 0);

        float[] cameraRelativeMatrix = new float[16];

        // inverse(model) × cameraMatrix expresses cameraMatrix in the pin's local frame; applied
        // to ORIGIN_HOMOGENEOUS it yields the camera position in that frame.
        Matrix.multiplyMM(cameraRelativeMatrix, 0, poseLocInverse, 0, cameraMatrix, 0);

        // Camera position in the push pin's local space.
        float[] cameraPosVec = new float[4];
        Matrix.multiplyMV(cameraPosVec, 0, cameraRelativeMatrix, 0, ORIGIN_HOMOGENEOUS, 0);

        float objectHeight = cameraPosVec[1];
        // Distance from the pin's vertical axis.
        float mag = (float) Math.sqrt(cameraPosVec[0] * cameraPosVec[0]
                + cameraPosVec[2] * cameraPosVec[2]);

        // The collision volume is a cylinder along local y with radius 0.025 and height from
        // -0.005 to 0.05; a local camera position of (0.01, 0.02, 0.01) has height 0.02 and
        // distance sqrt(0.0002) ≈ 0.014, so it collides, while (0.03, 0.02, 0) has distance 0.03
        // and does not.
        return objectHeight > COLLISION_MIN_HEIGHT
                && objectHeight < COLLISION_MAX_HEIGHT
                && mag < COLLISION_RADIUS;
    }

    public ByteBuffer getModelMatrix(ByteOrder byteOrder) {
        ByteBuffer result;
        Lock lock = rwLock.readLock();
        boolean lockObtained = false;
        try {
            // Waits up to 100 ms for the read lock; on timeout or interrupt the method returns
            // null, so callers must handle null.
            lockObtained = lock.tryLock(100, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                // 16 floats × 4 bytes gives a 64-byte buffer.
                result = ByteBuffer.allocate(4 * this.modelMatrix.length);

                // A null byteOrder falls back to big-endian.
                result.order(byteOrder != null ? byteOrder : ByteOrder.BIG_ENDIAN);

                for (int i = 0; i < this.modelMatrix.length; i++) {
                    result.putFloat(this.modelMatrix[i]);
                }

                // Rewinds so the caller reads from the first float.
                result.position(0);

                return result;
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }

        return null;
    }

    public Double[] getPoseForGss() {
        Double[] result = null;

        Lock lock = rwLock.readLock();
        boolean lockObtained = false;
        try {
            lockObtained = lock.tryLock(100, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                // Same read-lock contract as getModelMatrix, but the values come back as boxed
                // doubles in array order.
                result = new Double[modelMatrix.length];
                for (int i = 0; i < modelMatrix.length; i++) {
                    result[i] = (double) modelMatrix[i];
                }

                return result;
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }

        return null;
    }

    @Override
    public boolean onAnchorsUpdated(ARCamera camera, Collection<Anchor> anchors) {
        boolean computed = false;
        Lock lock = rwLock.writeLock();
        boolean lockObtained = false;

        try {
            lockObtained = lock.tryLock(500, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                // When anchor tracking computes nothing the method returns false at once; the
                // finally block still releases the lock.
                computed = updateAnchorTracking(anchors);
                if (!computed) return false;

                // Recomputes model = correction × base from the fields updateAnchorTracking may
                // have changed.
                Matrix.multiplyMM(modelMatrix, 0, correctionMatrix, 0, baseMatrix, 0);
                // sendUpdateToGSS asks for the read lock while this thread still holds the write
                // lock.
                sendUpdateToGSS();
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }

        return computed;
    }

    @Override
    public void processImagePoint(ControlPoint controlPoint) {
        // The one-argument form always uses the asynchronous path.
        processImagePoint(controlPoint, false);
    }

    public boolean processImagePoint(ControlPoint controlPoint, boolean ignoreEarly) {
        if (controlPoint == null) return false;
        // Points outside the view are rejected before any camera task is queued.
        if (!isPointInView(controlPoint)) return false;

        ARCamera camera = getCamera();
        if (camera == null) return false;

        // The synchronous task waits up to 10000 ms, while the asynchronous one returns at once;
        // in both cases true means only that placement was scheduled, not that a pose was set.
        if (ignoreEarly) {
            camera.executeSyncTask(() -> placeAtControlPoint(controlPoint),
                    10000L);
        } else {
            camera.executeAsyncTask(() -> placeAtControlPointAsync(controlPoint));
        }

        return true;
    }

    public boolean processNormalizedImagePoint(PointF normalizedImagePoint) {
        // A failed conversion returns false without placing anything.
        PointF imagePoint = convertNormalizedPointToImagePoint(normalizedImagePoint);
        if (imagePoint == null) return false;

        // The control point keeps the normalized point as its touch point and carries the
        // converted image point used for hit-testing.
        ControlPoint controlPoint = new ControlPoint(normalizedImagePoint);
        controlPoint.setImagePoint(imagePoint);

        // Normalized points always take the synchronous path.
        return processImagePoint(controlPoint, true);
    }

    @Override
    public void render(Shader shader, Rect viewport) {
        setupGL();

        // Update the uniforms in the shader
        int uniformColor = shader.getUniformLocation("u_ObjectColor");
        // The color is uploaded before the lock, so it is set even when the matrices are not.
        GLES30.glUniform3fv(uniformColor, 1, colorBuffer);

        int uniformNormalMatrix = shader.getUniformLocation("u_NormalMatrix");
        int uniformModelMatrix = shader.getUniformLocation("u_ModelMatrix");

        Lock lock = rwLock.readLock();
        boolean lockObtained = false;
        try {
            // If the read lock is not obtained within 100 ms, the matrix uniforms are not uploaded
            // for this frame and the program keeps the values last set on it.
            lockObtained = lock.tryLock(100, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                // transpose is false because the matrices are already column-major, the layout
                // Android's Matrix utilities produce and GL expects.
                GLES30.glUniformMatrix4fv(uniformNormalMatrix, 1, false, FloatBuffer.wrap(normalMatrix));

                GLES30.glUniformMatrix4fv(uniformModelMatrix, 1, false, FloatBuffer.wrap(modelMatrix));
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }
    }

    public void sendUpdateToGSS() {
        Lock lock = rwLock.readLock();
        boolean lockObtained = false;
        try {
            lockObtained = lock.tryLock(100, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                // publishPose itself still does nothing when the pose is not initialized or there
                // is no lock session.
                publishPose();
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }
    }

    public void setModelMatrix(float[] newMatrix) {
        if (newMatrix == null) return;

        Lock lock = rwLock.writeLock();
        boolean lockObtained = false;
        try {
            lockObtained = lock.tryLock(500, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                // newMatrix must hold at least 16 floats, the length of baseMatrix and
                // modelMatrix; the same values go into both, and correctionMatrix is reset to
                // identity so that base and model agree.
                System.arraycopy(newMatrix, 0, this.baseMatrix, 0, this.baseMatrix.length);
                System.arraycopy(newMatrix, 0, this.modelMatrix, 0, this.modelMatrix.length);
                Matrix.setIdentityM(correctionMatrix, 0);
                // Marks the pose ready for canRender and publishPose.
                poseInitialized = true;

                publishPose();
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }
    }

    public boolean updateFromGss(ARPushPin pp) {
        if (pp != null && pp.getPose() != null) {
            // setModelMatrix resets the correction to identity, then the received correction
            // matrix replaces it; the model matrix is not recomputed from the pair here.
            setModelMatrix(pp.getPose());
            setCorrectionMatrix(pp.getCorrectionMatrix());
        }

        // Always true, even when pp or its pose is null and nothing changes.
        return true;
    }

    public void updatePosition(PointF touchPoint, RectF viewport) {
        ControlPoint controlPoint = new ControlPoint(touchPoint);

        if (worldAnchored) {
            // World-anchored pins normalize the touch against the receiver's video size and pass
            // it to the telestration communicator, with no local placement.
            TelestrationUtil.convertScreenPointToNormalizedImagePoint(controlPoint, viewport,
                    TelestrationUtil.getReceiverVideoSize(HLGssVideoManager.getInstance()));

            HLGssVideoManager.getInstance().getTelestrationCommunicator()
                    .sendImagePoint(getUid(), controlPoint.getImagePoint());
        } else {
            ARCamera camera = getCamera();
            if (camera == null) {
                // With no camera, the control point is marked failed and then dropped.
                controlPoint.setState(ControlPoint.State.FAILED);
                return;
            }

            float videoWidth = camera.getVideoWidth();
            float videoHeight = camera.getVideoHeight();
            // Converts the touch against the local camera's video size, then places the pin
            // asynchronously.
            TelestrationUtil.convertScreenPointToImagePoint(controlPoint,
                    viewport, new SizeF(videoWidth, videoHeight));

            processImagePoint(controlPoint);
        }
    }

    /**
     * Orientation of the push pin.
     */
    public enum Orientation {
        /**
         * ANY is set for feature-point and virtual-plane placements, and HORIZONTAL and VERTICAL
         * for the matching plane types.
         */
        ANY,
        HORIZONTAL,
        VERTICAL
    }

}
