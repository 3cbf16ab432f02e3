/*
 * Holds a drawing placed in ARCore world space and keeps it aligned as ARCore refines its map.
 * Screen taps are hit-tested against planes and then feature points, and touches are ray-cast onto
 * a plane given by a matrix. setAnchorPose stores the base-to-world matrix, inverts the starting
 * pose and creates an Anchor. Each later tracking update sets correctionMatrix to the anchor's
 * current pose times that inverse. Vertices and indices live in direct native-order buffers drawn
 * with GLES30, and rwLock guards the pose, correction and vertex reads through timed tryLock calls
 * that give up silently.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.misc.RotationUtils;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TimedLockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import timber.log.Timber;

/*
   A telestration placed in the AR world; its correction matrix and vertices are shared through GSS
 */
public abstract class ARTelestration extends TelestrationDrawable {
    public static final int REQUIRED_ANDROID_API = 24;

    /**
     * Timeouts in milliseconds for rwLock.tryLock: 100 for readers and 500 for writers. When a
     * lock is not obtained in time, the caller returns false or null, or leaves state unchanged.
     */
    public static final long READ_LOCK_TIMEOUT = 100;
    public static final long WRITE_LOCK_TIMEOUT = 500;

    public static final int FLOATS_PER_VERTEX = 4;
    public static final int BYTES_PER_VERTEX = Float.BYTES * FLOATS_PER_VERTEX;
    /**
     * Distance along the camera's negative z axis at which computeCameraMatrix places its plane.
     */
    private static final float DEPTH_OFFSET = 0.5f;

    /**
     * Multiplying a 4x4 matrix by this vector yields the matrix's translation column, which is how
     * origins are extracted throughout.
     */
    public static final float[] ORIGIN_HOMOGENEOUS = {0.0f, 0.0f, 0.0f, 1.0f};

    public static final int DEFAULT_SCALE = 2;

    /**
     * tearDown clears this list while synchronized on the list itself.
     */
    public final ArrayList<WorldPoint> worldPoints = new ArrayList<>();
    public ArrayList<PointF> imagePoints = new ArrayList<>();

    /**
     * While this is null, addPoint2 skips onPointAdded. The delayed task in
     * setFinishedReceivingNewTouchPoints marks it dirty.
     */
    public TelestrationLockSession lockSession;
    public FloatBuffer vertexBuffer;
    public ShortBuffer indexBuffer;
    /**
     * setAnchorPose replaces it and detaches the previous anchor. It is set to null when tracking
     * stops or on tearDown.
     */
    public Anchor anchor;

    /**
     * Held weakly, so getCamera returns null once the camera is collected or after tearDown, and
     * every camera-dependent method then bails.
     */
    private WeakReference<ARCamera> cameraRef;

    /**
     * Writers are setPoseLocked, onAnchorsUpdated and setCorrectionMatrix; readers are
     * sendCorrectionMatrix, getVertices and getVerticesForGSS.
     */
    public ReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * drawVertices and getVertices do nothing while this is false.
     */
    public boolean verticesReady;
    /**
     * updateAnchorTracking returns false without touching the correction until this is true.
     */
    public boolean drawingCompleted = false;

    private boolean useLocalCamera = false;
    public final boolean worldAnchored;

    public boolean finishedReceivingTouchPoints;

    /**
     * Copy of the matrix last passed to setAnchorPose; createPoseFromMatrix reads its translation
     * and rotation.
     */
    public @NonNull float[] baseMatrix = new float[16];
    public boolean poseInitialized = false;

    /**
     * Set to anchorPose * inverseMatrix, so it stays identity while the anchor sits exactly where
     * it was created.
     */
    public @NonNull float[] correctionMatrix = new float[16];  // links the ARCore world coordinate system with the telestration coordinate system
    /**
     * Inverse of the pose the current anchor was created at.
     */
    public @NonNull float[] inverseMatrix = new float[16];

    public ARTelestration(String ownerId, String uid, float scale, String drawableType) {
        this(ownerId, uid, scale, drawableType, false);
    }

    /**
     * All three matrices start as identity, so the correction changes nothing until an anchor
     * reports tracking.
     */
    public ARTelestration(String ownerId, String uid, float scale, String drawableType, boolean worldAnchored) {
        super(ownerId, uid, scale, drawableType);

        this.worldAnchored = worldAnchored;
        Matrix.setIdentityM(baseMatrix, 0);
        Matrix.setIdentityM(inverseMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
    }

    /**
     * Euclidean distance, for example (0,0,0) to (3,4,0) gives 5.
     */
    public float distanceBetweenPoints(WorldPoint p1, WorldPoint p2) {
        final float dx = p1.x - p2.x;
        final float dy = p1.y - p2.y;
        final float dz = p1.z - p2.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Uses only the first three components, so the w of homogeneous vectors is ignored.
     */
    public float distanceBetweenVectors(float[] p1, float[] p2) {
        return (float) Math.sqrt((p1[0] - p2[0]) * (p1[0] - p2[0]) +
                (p1[1] - p2[1]) * (p1[1] - p2[1]) +
                (p1[2] - p2[2]) * (p1[2] - p2[2]));
    }

    /*
    The hit test tries to detect the plane or point that was tapped on the screen.
    A hit to a plane is preferred over a hit to a feature point.
    */

    @Nullable
    public HitResult hitTest(@Nullable PointF normalizedScreenPoint) {

        // A null point returns null before any frame is queried.
        if (normalizedScreenPoint == null) {
            return null;
        }

        Frame frame = getCurrentFrame();

        if (frame == null) {
            return null;
        }

        // ARCore returns these hits nearest first, so each loop below accepts the nearest hit that
        // passes its test.
        List<HitResult> hitResultList = frame.hitTest(normalizedScreenPoint.x, normalizedScreenPoint.y);
        HitResult result = null;

        // First check for hit test on any plane but only accept the hit if it is inside the rectangular extents or the detected polygon

        for (HitResult hit : hitResultList) {
            Trackable trackable = hit.getTrackable();

            if (trackable == null) {
                continue;
            }

            if (trackable instanceof Plane) {
                Plane plane = (Plane) trackable;
                // A plane hit counts if it falls inside either the plane's bounding rectangle or
                // its detected polygon.
                if (plane.isPoseInExtents(hit.getHitPose()) || plane.isPoseInPolygon(hit.getHitPose())) {
                    Timber.d("Found a hit result on a physical plane");
                    result = hit;
                    break;
                }
            }
        }

        if (result != null) {
            return result;
        }

        // Then accept the first feature point that is not too close to the camera

        float closestPoint[] = null;
        // This second pass runs only when no plane hit was accepted.
        for (HitResult hit : hitResultList) {
            Trackable trackable = hit.getTrackable();
            if (trackable instanceof Point) {
                Pose cameraPose = frame.getCamera().getPose();
                Pose pointPose = ((Point) trackable).getPose();
                closestPoint = pointPose.transformPoint(ORIGIN_HOMOGENEOUS);
                float[] cameraOrigin;
                cameraOrigin = cameraPose.transformPoint(ORIGIN_HOMOGENEOUS);
                // ARCore units are meters, so feature points within 2 cm of the camera origin are
                // skipped.
                if (distanceBetweenVectors(closestPoint, cameraOrigin) > 0.02) {
                    Timber.d("Found a hit result on a feature point");
                    result = hit;
                    break;
                }
            }
        }

        // Null when neither pass accepted a hit, including when the list is empty.
        return result;
    }

    @Nullable
    private Frame getCurrentFrame() {

        ARCamera camera = getCamera();

        if (camera == null) {
            return null;
        }

        return camera.getCurrentFrame();
    }

    /**
     * Expresses b in a's frame; for example, if b equals a the result is the identity pose.
     */
    public Pose relativePose(Pose a, Pose b) {
        Pose aInv = a.inverse();
        return aInv.compose(b);   // returns a_inv * b ArCore pose transform
    }

    // add a new point to another local array while keeping everything in world space
    public WorldPoint addPoint2(
            @Nullable WorldPoint pointToAdd,
            ArrayList<WorldPoint> localArray) {
        // A null list returns null with nothing added. A null point is still appended and
        // returned.
        if (localArray == null) {
            return null;
        }
        localArray.add(pointToAdd);

        if (lockSession != null) {                              // notify subclasses while a lock session exists
            onPointAdded(pointToAdd);
        }

        return pointToAdd;
    }

    /**
     * No-op hook that subclasses can override to react to each added point.
     */
    public void onPointAdded(WorldPoint worldPoint) {      // default implementation
    }

    public WorldPoint addPointFromArray(@Nullable float[] baseToWorldMatrix, ArrayList<WorldPoint> localArray) {
        // When no point is produced, nothing is added and null is returned.
        WorldPoint p = TelestrationUtil.getWorldPointFromArray(baseToWorldMatrix);
        if (p != null) {
            return addPoint2(p, localArray);
        }
        return null;
    }

    /**
     * Draws from client-side buffers and needs verticesReady plus both buffers set. The caller's
     * shader must expose a_Position and u_Color.
     */
    public void drawVertices(Shader shader, Rect viewport) {

        if (!verticesReady) {
            return;
        }

        if (vertexBuffer == null) {
            return;
        }

        if (indexBuffer == null) {
            return;
        }

        vertexBuffer.position(0);
        indexBuffer.position(0);
        // Both buffers are rewound first, so every short in the index buffer is drawn.
        int indicesCount = indexBuffer.remaining();

        final int positionAttribute = shader.getAttribLocation("a_Position");
        final int colorUniform = shader.getUniformLocation("u_Color");

        // colorBuffer comes from the superclass and is uploaded as one vec3.
        GLES30.glUniform3fv(colorUniform, 1, colorBuffer);

        // A stride of 0 means tightly packed 4-float vertices, so a_Position receives w as well.
        GLES30.glVertexAttribPointer(positionAttribute, FLOATS_PER_VERTEX,
                GLES30.GL_FLOAT, false, 0,
                vertexBuffer);

        GLES30.glEnableVertexAttribArray(positionAttribute);

        // Draw the triangles.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indicesCount, GLES30.GL_UNSIGNED_SHORT,
                indexBuffer);

        // Disable vertex arrays
        GLES30.glDisableVertexAttribArray(positionAttribute);
    }

    /**
     * baseToWorldMatrix must hold at least 16 floats, because arraycopy copies baseMatrix.length
     * values. Any earlier correction is reset to identity.
     */
    public void setAnchorPose(@Nullable float[] baseToWorldMatrix, @Nullable Pose worldPose) {

        System.arraycopy(baseToWorldMatrix, 0, baseMatrix, 0, baseMatrix.length);
        poseInitialized = true;
        Matrix.setIdentityM(correctionMatrix, 0);

        Pose pose;
        if (worldPose == null) {
            // createPoseFromMatrix reads baseMatrix rather than its argument's values, so the copy
            // above must happen first.
            pose = createPoseFromMatrix(baseToWorldMatrix);
            Matrix.invertM(inverseMatrix, 0, baseToWorldMatrix, 0);
        } else {
            pose = worldPose;
            float[] poseMatrix = new float[16];
            pose.toMatrix(poseMatrix, 0);
            Matrix.invertM(inverseMatrix, 0, poseMatrix, 0);
        }

        // Without a camera the matrices are still updated but no anchor exists, so
        // updateAnchorTracking keeps returning false.
        ARCamera camera = getCamera();

        if (camera != null) {
            if (anchor != null) {
                // The old anchor is detached before replacement, so each telestration owns at most
                // one anchor.
                anchor.detach();
                anchor = null;
            }
            anchor = camera.createAnchor(pose);
        }
    }

    /**
     * Gives newMatrix's origin in lastMatrix's frame. For example, with no rotation, translations
     * (1,0,0) and (3,0,0) give (2,0,0,1).
     */
    public void transformByInverse(float[] result, float[] lastMatrix, float[] newMatrix) {
        float[] diffMatrix = new float[16];
        float[] lastMatrixInverted = new float[16];

        Matrix.invertM(lastMatrixInverted, 0, lastMatrix, 0);
        Matrix.multiplyMM(diffMatrix, 0, lastMatrixInverted, 0, newMatrix, 0);
        Matrix.multiplyMV(result, 0, diffMatrix, 0, ORIGIN_HOMOGENEOUS, 0);
    }

    public void setVertexIndices(short[] indices, int indicesLengthFloats) {
        // Capacity assumes n - 2 triangles for n vertices at 2 bytes per index. For example, 40
        // floats give 10 vertices, 8 triangles, 24 shorts and 48 bytes. A longer indices array
        // makes put throw BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocateDirect((indicesLengthFloats / FLOATS_PER_VERTEX - 2) * 3 * 2);
        // Native order is used because GL reads the buffer directly.
        buffer.order(ByteOrder.nativeOrder());

        ShortBuffer indicesBuffer = buffer.asShortBuffer();
        indicesBuffer.position(0);
        indicesBuffer.put(indices);
        indicesBuffer.position(0);

        indexBuffer = indicesBuffer;
    }

    public boolean isPointInView(ControlPoint controlPoint) {
        ARCamera camera = this.getCamera();
        if (camera == null) {
            return false;
        }

        PointF imagePoint = controlPoint.getImagePoint();
        // Bounds are inclusive and measured in video pixels, the space produced by
        // convertNormalizedPointToImagePoint.
        return (imagePoint.x >= 0 &&
                imagePoint.x <= camera.getVideoWidth() &&
                imagePoint.y >= 0 &&
                imagePoint.y <= camera.getVideoHeight());
    }

    /**
     * Returns true only when the anchor is in the given collection, drawing is completed and the
     * anchor is tracking, which is when correctionMatrix is recomputed.
     */
    public boolean updateAnchorTracking(Collection<Anchor> anchors) {
        if (anchors == null) {
            return false;
        }

        if (anchor == null) {
            return false;
        }

        if (!anchors.contains(anchor)) {
            return false;
        }

        if (!drawingCompleted) {
            return false;
        }

        Anchor currentAnchor = anchor;

        // When tracking stops, the anchor is dropped and the correction falls back to identity, so
        // the drawing shows at its uncorrected position.
        if (currentAnchor.getTrackingState() == TrackingState.STOPPED) {
            currentAnchor.detach();
            anchor = null;
            Matrix.setIdentityM(correctionMatrix, 0);
            Timber.d("Anchor stopped and removed");
            return false;
        } else if (currentAnchor.getTrackingState() == TrackingState.PAUSED) {
            // Make no changes
            Timber.d("Anchor paused");
            // A paused anchor keeps the last correction.
            return false;
        } else if (currentAnchor.getTrackingState() == TrackingState.TRACKING) {
            float[] arCorePoseAsMatrix = new float[16];
            currentAnchor.getPose().toMatrix(arCorePoseAsMatrix, 0);
            // For example, created at x = 1 and now reported at x = 1.1 with no rotation, the
            // correction is a 0.1 translation along x.
            Matrix.multiplyMM(correctionMatrix, 0, arCorePoseAsMatrix, 0, inverseMatrix, 0);
            Timber.d("%s - %s: Pose Updated: %s", getDrawableType(), getUid(), Arrays.toString(correctionMatrix));
        } else {
            // Any other tracking state leaves everything unchanged.
            return false;
        }
        return true;
    }

    //
    // output: camera pose multiplied by a model matrix that places a rotated plane DEPTH_OFFSET in front of the camera
    //

    public boolean computeCameraMatrix(@Nullable float[] result) {
        // Result is cameraPose * T(0,0,-0.5) * Rx(-90). The plane's local y axis, which
        // computeUpVector treats as its normal, ends up along the camera's -z viewing direction,
        // so the plane faces the camera.
        if (result == null) {
            return false;
        }

        ARCamera camera = getCamera();

        if (camera == null) {
            return false;
        }

        ARMetaData meta = camera.getCurrentMetaData();
        if (meta == null) {
            return false;
        }

        float[] poseMatrix = new float[16];

        try {
            // The pose matrix is copied inside meta.read so the math below works on a snapshot. An
            // interrupt returns false.
            meta.read(() -> copyPoseMatrixFrom(meta, poseMatrix));
        } catch (InterruptedException e) {
            Timber.d(e);
            return false;
        }

        float[] focalPlaneRot = new float[16];
        Matrix.setIdentityM(focalPlaneRot, 0);
        Matrix.rotateM(focalPlaneRot, 0, 90, -1.0f, 0.0f, 0.0f);

        float[] focalPlaneTrans = new float[16];
        Matrix.setIdentityM(focalPlaneTrans, 0);
        Matrix.translateM(focalPlaneTrans, 0, 0, 0, -DEPTH_OFFSET);

        float[] focalPlaneModelMatrix = new float[16];
        // Translation times rotation means the rotation is applied in local coordinates first,
        // then moved 0.5 in front.
        Matrix.multiplyMM(focalPlaneModelMatrix, 0, focalPlaneTrans, 0, focalPlaneRot, 0);

        Matrix.multiplyMM(result, 0, poseMatrix, 0, focalPlaneModelMatrix, 0);

        return true;
    }

    /**
     * The result's origin equals currentPosition's origin, since pose * (pose^-1 * current *
     * origin) = current * origin. With flip the rotation is currentPosition's own; otherwise it is
     * the same -90 degree x rotation as computeCameraMatrix.
     */
    public boolean computeRelativeMatrix(@Nullable float[] result, Pose currentPosition, boolean flip) {
        if ((currentPosition == null) || (result == null)) {
            return false;
        }

        ARCamera camera = getCamera();

        if (camera == null) {
            return false;
        }

        ARMetaData meta = camera.getCurrentMetaData();
        if (meta == null) {
            return false;
        }

        float[] poseMatrix = new float[16];

        try {
            // An interrupt while waiting for the metadata returns false with result untouched.
            meta.read(() -> copyPoseMatrix(meta, poseMatrix));
        } catch (InterruptedException e) {
            Timber.d(e);
            return false;
        }

        // do the drawing relative to the poseMatrix...

        float[] poseMatrixInverted = new float[16];
        Matrix.invertM(poseMatrixInverted, 0, poseMatrix, 0);

        float[] currentMatrix = new float[16];
        currentPosition.toMatrix(currentMatrix, 0);

        // compute translation...
        float[] diffMatrix = new float[16];
        Matrix.multiplyMM(diffMatrix, 0, poseMatrixInverted, 0, currentMatrix, 0);

        float[] diffTranslated = new float[4];                                  // point location relative to the camera pose
        Matrix.multiplyMV(diffTranslated, 0, diffMatrix, 0, ORIGIN_HOMOGENEOUS, 0);

        // compute rotation...
        float[] rot = new float[16];

        if (flip) {
            // This leaves currentMatrix's rotation with its translation column zeroed.
            computeInverseTranslation(rot, currentMatrix);
        }
        else {
            Matrix.setIdentityM(rot, 0);
            Matrix.rotateM(rot, 0, 90, -1.0f, 0.0f, 0.0f);
        }

        float[] translationFromCurrent = new float[16];
        Matrix.setIdentityM(translationFromCurrent, 0);
        Matrix.translateM(translationFromCurrent, 0, diffTranslated[0], diffTranslated[1], diffTranslated[2]);

        float[] modelMatrix = new float[16];
        // Applies the rotation before the translation, so it turns about the object's own origin.
        Matrix.multiplyMM(modelMatrix, 0, translationFromCurrent, 0, rot, 0);

        Matrix.multiplyMM(result, 0, poseMatrix, 0, modelMatrix, 0);

        return true;
    }

    /**
     * Only null and length are checked on transform. The translation and rotation come from
     * baseMatrix, which setAnchorPose fills with the same matrix before calling this.
     */
    public Pose createPoseFromMatrix(@Nullable float[] transform) {
        if ((transform == null) || (transform.length < 16)) {
            return null;
        }

        float[] xyz = new float[4];
        Matrix.multiplyMV(xyz, 0, baseMatrix, 0, ORIGIN_HOMOGENEOUS, 0);     // origin of the base matrix

        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, xyz[0], xyz[1], xyz[2]);       // translation matrix to that origin

        float[] inverseTranslationMatrix = new float[16];
        Matrix.invertM(inverseTranslationMatrix, 0, translationMatrix, 0);

        float[] normalizedAnchorPose = new float[16];
        // Removes the translation and leaves the rotation. For example, a base that is a pure
        // translation to (2,0,1) gives xyz (2,0,1,1) and an identity quaternion.
        Matrix.multiplyMM(normalizedAnchorPose, 0, inverseTranslationMatrix, 0, baseMatrix, 0);

        float[] quaternion = new float[4];                                      // rotation of this object in its own coordinate system
        RotationUtils.matrixToQuaternion(quaternion, normalizedAnchorPose);

        return new Pose(xyz, quaternion);
    }

    /**
     * Result is transform with its translation column zeroed, because T(-t) * M cancels M's own
     * translation t.
     */
    public void computeInverseTranslation(float[] result, float[] transform) {
        float[] translationVector = new float[4];
        Matrix.multiplyMV(translationVector, 0, transform, 0, ORIGIN_HOMOGENEOUS, 0);       // base coordinate origin translation vector

        float[] translation = new float[16];
        Matrix.setIdentityM(translation, 0);
        Matrix.translateM(translation, 0, translationVector[0], translationVector[1], translationVector[2]);

        float[] inverseTranslationMatrix = new float[16];
        Matrix.invertM(inverseTranslationMatrix, 0, translation, 0);

        Matrix.multiplyMM(result, 0, inverseTranslationMatrix, 0, transform, 0);             // rotation with the translation removed

    }

    //
    // Ray Cast
    //
    // returns true if the intersection of the touch ray with the plane given by matrix is found
    //
    // if we can't find a validated pixel transformation then we bail
    //

    public boolean intersectPlaneFromTouch(@Nullable float[] result, @Nullable float[] matrix, @Nullable PointF point) {

        // matrix defines the plane: its origin is a point on the plane and its rotated y axis is
        // the normal. point is in video pixels with y measured from the top.
        if ((result == null) || (point == null) || (matrix == null))
            return false;

        ARCamera camera = getCamera();

        if (camera == null) {
            return false;
        }

        ARMetaData meta = camera.getCurrentMetaData();
        if (meta == null) {
            return false;
        }

        float[] projectionMatrix = new float[16];
        float[] poseMatrix = new float[16];
        // The viewport uses the video size, so point must be in video pixels rather than
        // normalized coordinates.
        int[] viewport = { 0, 0, camera.getVideoWidth(), camera.getVideoHeight() };

        try {
            // Projection and pose are copied together in one read so they come from the same
            // metadata state.
            meta.read(() -> copyProjectionAndPoseMatrices(meta, projectionMatrix, poseMatrix));
        } catch (InterruptedException e) {
            Timber.d(e);
            return false;
        }

        float[] origin = new float[4];

        Matrix.multiplyMV(origin, 0, matrix, 0, ORIGIN_HOMOGENEOUS, 0);        // point of origin for the plane

        float[] upVector = new float[4];                                       // normal vector

        // The normal is matrix's rotation applied to (0,1,0); only its first three components are
        // used.
        computeUpVector(upVector, matrix);

        // plane: n . p + D = 0, with D = -(n . origin)
        //
        // ray: p = near + t * ray
        //
        // t = -(n . near + D) / (n . ray)

        float D = -(origin[0] * upVector[0] + origin[1] * upVector[1] + origin[2] * upVector[2]);

        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);

        float[] near = new float[4];       // near point
        float[] far = new float[4];        // far point
        float[] ray = new float[3];        // ray vector (direction of ray)

        float[] transformedNear = new float[4];
        float[] transformedFar = new float[4];

        float px = point.x;
        // GL window coordinates start at the bottom left, so y is flipped; with height 720, a
        // touch at y 100 becomes 620.
        float py = viewport[3] - point.y;

        // if we can't find a validated pixel transformation then we bail

        if (GLES30.GL_TRUE != GLU.gluUnProject(px, py, 1.0f, identity, 0, projectionMatrix, 0, viewport, 0, near, 0)) {
            // gluUnProject returns false when the projection matrix cannot be inverted.
            return false;
        }

        // normalize near

        near[0] /= near[3];
        near[1] /= near[3];
        near[2] /= near[3];
        // w is reset only after all three divisions, because each one divides by near[3].
        near[3] = 1.0f;

        // Two unprojections of the same pixel at different window depths lie on one viewing ray,
        // and only their difference is used as direction.
        float farPlane = 100.0f;

        if (GLES30.GL_TRUE != GLU.gluUnProject(px, py, farPlane, identity, 0, projectionMatrix, 0, viewport, 0, far, 0)) {
            return false;
        }

        // normalize far

        far[0] /= far[3];
        far[1] /= far[3];
        far[2] /= far[3];
        far[3] = 1.0f;

        // With the identity model matrix the unprojected points are in camera space; the pose
        // matrix moves them into world space.
        Matrix.multiplyMV(transformedNear, 0, poseMatrix, 0, near, 0);     // position + orientation
        Matrix.multiplyMV(transformedFar, 0, poseMatrix, 0, far, 0);

        ray[0] = transformedFar[0] - transformedNear[0];     // ray direction
        ray[1] = transformedFar[1] - transformedNear[1];
        ray[2] = transformedFar[2] - transformedNear[2];

        float denominator = (ray[0] * upVector[0] + ray[1] * upVector[1] + ray[2] * upVector[2]);

        if (denominator == 0.0f) {  // avoid division by zero if we happen to be parallel to the plane
            return false;
        }

        // For example, the plane y = 0 with normal (0,1,0) and D = 0, near at y = 2 and ray
        // (0,-4,0) gives t = -2 / -4 = 0.5, which hits at y = 0.
        float t = -(upVector[0] * transformedNear[0] + upVector[1] * transformedNear[1] + upVector[2] * transformedNear[2] + D) / denominator;

        result[0] = transformedNear[0] + t * ray[0];
        result[1] = transformedNear[1] + t * ray[1];
        result[2] = transformedNear[2] + t * ray[2];
        result[3] = 1.0f;
        return true;
    }

    public float[] getPoseOrigin(@Nullable Pose pose) {

        if (pose == null) {
            return null;
        }

        // Returns the pose's translation in world space.
        return pose.transformPoint(ORIGIN_HOMOGENEOUS);
    }

    public @Nullable ARCamera getCamera() {
        if (cameraRef != null) {
            return cameraRef.get();
        }
        return null;
    }

    public void setVertexBuffer(float[] vertices) {
        // vertices.length must be a multiple of FLOATS_PER_VERTEX, otherwise integer division
        // undersizes the buffer. For example, 12 floats give 3 vertices and 48 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length / FLOATS_PER_VERTEX * BYTES_PER_VERTEX);
        buffer.order(ByteOrder.nativeOrder());

        FloatBuffer vertexBuffer = buffer.asFloatBuffer();
        vertexBuffer.position(0);
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        this.vertexBuffer = vertexBuffer;
    }

    /**
     * A null matrix is ignored. If the write lock is not obtained within 500 ms, the pose stays as
     * it was.
     */
    public void setPoseLocked(@Nullable float[] baseToWorldMatrix, @Nullable Pose worldPose) {

        if (baseToWorldMatrix == null) {
            return;
        }

        Lock lock = rwLock.writeLock();
        boolean lockObtained = false;

        try {
            lockObtained = lock.tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                setAnchorPose(baseToWorldMatrix, worldPose);
            }
        } catch (InterruptedException ie) {
            Timber.v(ie);
            return;
        } finally {
            if (lockObtained) {
                lock.unlock();
            }
        }
    }

    /**
     * The second argument is a full 4x4 matrix, not a vector; an identity matrix gives (0,1,0,1).
     */
    public void computeUpVector(float[] result, float[] translationVector) {

        float[] inverseTranslation = new float[16];
        computeInverseTranslation(inverseTranslation, translationVector);

        float[] y = {0, 1, 0, 1};  // up

        Matrix.multiplyMV(result, 0, inverseTranslation, 0, y, 0);
    }

    /**
     * Runs updateAnchorTracking under the write lock and returns false when the lock times out or
     * the wait is interrupted.
     */
    public boolean onAnchorsUpdated(ARCamera camera, Collection<Anchor> allAnchors) {
        Lock writeLock = rwLock.writeLock();
        boolean lockObtained = false;
        try {
            lockObtained = writeLock.tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                return updateAnchorTracking(allAnchors);
            }
        } catch (InterruptedException ie) {
            Timber.v(ie);
            return false;
        } finally {
            if (lockObtained) {
                writeLock.unlock();
            }
        }

        return false;
    }

    private static void copyPoseMatrixFrom(ARMetaData meta, float[] poseMatrix) {
        // Copies as many floats as the destination holds and runs inside meta.read.
        System.arraycopy(meta.getPoseMatrix(), 0, poseMatrix, 0, poseMatrix.length);
    }

    private static void copyPoseMatrix(ARMetaData meta, float[] poseMatrix) {
        System.arraycopy(meta.getPoseMatrix(), 0, poseMatrix, 0, poseMatrix.length);
    }

    private static void copyProjectionAndPoseMatrices(ARMetaData meta, float[] projectionMatrix, float[] poseMatrix) {
        System.arraycopy(meta.getProjectionMatrix(), 0, projectionMatrix, 0, projectionMatrix.length);
        System.arraycopy(meta.getPoseMatrix(), 0, poseMatrix, 0, poseMatrix.length);
    }

    /**
     * tearDown runs this through the camera's async task instead of detaching directly.
     */
    private static void detachAnchor(Anchor anchor) {
        anchor.detach();
    }

    public PointF convertNormalizedPointToImagePoint(@Nullable PointF normalizedPoint) {

        if (normalizedPoint == null)
            return null;

        ARCamera camera = getCamera();

        if (camera == null) {
            return null;
        }

        float imageWidth = camera.getVideoWidth();
        float imageHeight = camera.getVideoHeight();

        // Scales normalized coordinates to video pixels; for example, (0.5, 0.25) at 1280x720
        // becomes (640, 180).
        return new PointF(normalizedPoint.x * imageWidth, normalizedPoint.y * imageHeight);

    }

    @Nullable
    public TelestrationLockSession getLockSession() {
        return lockSession;
    }

    /**
     * Publishes the 16 correction values as doubles under telestration/type/uid/correction_matrix.
     * If the read lock is not obtained within 100 ms, nothing is queued.
     */
    public void sendCorrectionMatrix(TelestrationQueue currentQueue) {

        if (currentQueue == null) {
            return;
        }

        Lock readLock = rwLock.readLock();
        boolean lockObtained = false;

        try {
            lockObtained = readLock.tryLock(READ_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                ArrayList<Object> list = new ArrayList<>(16);
                // Each float is widened to a double and boxed into the list.
                for (double d : correctionMatrix) {
                    list.add(d);
                }

                String path = "telestration/" + getDrawableType() + "/" + getUid() + "/correction_matrix";  // full path

                // Arrays.asList wraps the whole 16-element list as one element of the replacement
                // value.
                currentQueue.addToQueue(path, StateOperation.UPDATE, Arrays.asList(list), TelestrationQueue.OperationType.REPLACE);
            }
        } catch (InterruptedException ie) {
            Timber.v(ie);
        } finally {
            if (lockObtained) {
                readLock.unlock();
            }
        }

    }

    /**
     * Null or shorter arrays are ignored; only the first 16 values are copied. On a lock timeout
     * the old correction stays.
     */
    public void setCorrectionMatrix(@Nullable float[] matrix) {
        if (matrix == null) {
            return;
        }

        if (matrix.length < correctionMatrix.length) {
            return;
        }

        Lock writeLock = rwLock.writeLock();
        boolean lockObtained = false;
        try {
            lockObtained = writeLock.tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                System.arraycopy(matrix, 0, correctionMatrix, 0, correctionMatrix.length);
            }
        }
        catch (InterruptedException ie) {
            Timber.v(ie);
        }
        finally {
            if (lockObtained) {
                writeLock.unlock();
            }
        }
    }

    /**
     * Returns a heap copy of the vertices. With a null endianness ByteBuffer keeps its default
     * big-endian order. Returns null when vertices are not ready, the lock times out or the wait
     * is interrupted.
     */
    public FloatBuffer getVertices(@Nullable ByteOrder endianness) {
        Lock readLock = rwLock.readLock();
        boolean lockObtained = false;

        try {
            lockObtained = readLock.tryLock(READ_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                if (!verticesReady) {
                    return null;
                }

                // The source is rewound before and after the copy so drawVertices and later
                // readers still start at 0.
                vertexBuffer.position(0);

                // One float is 4 bytes, so the copy has room for every remaining float.
                ByteBuffer buff = ByteBuffer.allocate(vertexBuffer.remaining() * Float.BYTES);

                if (endianness != null) {
                    buff.order(endianness);
                }

                FloatBuffer vertices = buff.asFloatBuffer();

                vertices.put(vertexBuffer);

                vertices.position(0);
                vertexBuffer.position(0);

                return vertices;
            }
        } catch (InterruptedException ie) {
            Timber.v(ie);
            return null;
        } finally {
            if (lockObtained) {
                readLock.unlock();
            }
        }

        return null;
    }

    /**
     * Drops every fourth component (w). For example, 8 floats (2 vertices) give 6 doubles.
     */
    public static Double[] toDoubleArray(FloatBuffer floatBuffer) {
        //obtain array of FloatBuffer data (no array() method for FloatBuffer)
        int len = floatBuffer.remaining();
        float[] fArray = new float[len];
        // duplicate() reads the data without moving the source buffer's position.
        floatBuffer.duplicate().get(fArray);
        //write position in the output array
        int wIndex = 0;
        //construct the array to hold the doubles (w component is skipped)
        Double[] newDoubles = new Double[ (len * 3) / FLOATS_PER_VERTEX];
        for (int index = 0; index < len; index++) {
            if ((index % FLOATS_PER_VERTEX) < (FLOATS_PER_VERTEX - 1)) {
                newDoubles[wIndex++] = (double) fArray[index];
            }
        }
        return newDoubles;
    }

    /**
     * Unlike getVertices this does not check verticesReady. It reads from the buffer's current
     * position, which the setters and readers above leave at 0.
     */
    public Double[] getVerticesForGSS() {
        Lock readLock = rwLock.readLock();
        boolean lockObtained = false;

        try {
            lockObtained = readLock.tryLock(READ_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
            if (lockObtained) {
                return toDoubleArray(vertexBuffer);
            }
        } catch (InterruptedException ie) {
            Timber.v(ie);
            return null;
        } finally {
            if (lockObtained) {
                readLock.unlock();
            }
        }

        return null;
    }

    public boolean isEmptyVertexIndices() {
        // A buffer with limit 0 counts as empty just as null does.
        return indexBuffer == null || indexBuffer.limit() == 0;
    }

    public boolean isEmptyVertices() {
        return vertexBuffer == null || vertexBuffer.limit() == 0;
    }

    public boolean isUseLocalCamera() {
        return useLocalCamera;
    }

    public void processImagePoint(ControlPoint controlPoint) {
    }

    public void setDrawingCompleted(boolean drawingCompleted) {
        this.drawingCompleted = drawingCompleted;
    }

    public void setFinishedReceivingNewTouchPoints(boolean isFinished) {
        finishedReceivingTouchPoints = isFinished;

        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one. The task runs 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Close stream (for drawings)
                Timber.d(">>>andrsdk-342 close the stream and complete lock session: %s", lockSession);
                // lockSession is read when the task runs, not when it is posted; the local copy
                // keeps the null check and the call on the same object.
                TimedLockSession session = lockSession;
                if (session != null) {
                    session.markDirty();
                }

                // The stream is closed by uid even when no lock session exists.
                HLGssVideoManager.getInstance().getTelestrationCommunicator().closeStream(ARTelestration.this.getUid());

            }
        }, 2000);

    }

    /**
     * A null camera is ignored and leaves every flag unchanged. Otherwise the camera is stored and
     * all pose state is reset so a fresh setAnchorPose is needed.
     */
    public void setupForLocalCamera(@Nullable ARCamera camera) {
        if (camera == null) {
            return;
        }

        cameraRef = new WeakReference<>(camera);
        useLocalCamera = true;
        Matrix.setIdentityM(baseMatrix, 0);
        poseInitialized = false;
        Matrix.setIdentityM(inverseMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
        initialized = true;
    }

    /**
     * Resets pose state and marks the drawing initialized without storing a camera.
     */
    public void setupForRemoteCamera() {
        useLocalCamera = false;
        initialized = true;
        Matrix.setIdentityM(baseMatrix, 0);
        poseInitialized = false;
        Matrix.setIdentityM(inverseMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
    }

    @Override
    public void tearDown() {
        super.tearDown();

        ARCamera _camera = getCamera();

        if (_camera != null) {
            if (anchor != null) {
                // The anchor is captured in a local so the async detach still has it after the
                // field is cleared below.
                Anchor anchorToDetach = anchor;
                _camera.executeAsyncTask(() -> detachAnchor(anchorToDetach));
                anchor = null;
            }
        }

        cameraRef = null;

        useLocalCamera = false;
        Matrix.setIdentityM(baseMatrix, 0);
        poseInitialized = false;
        Matrix.setIdentityM(inverseMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
        // Synchronized on the list itself, matching its declaration as the shared lock object for
        // worldPoints.
        synchronized (worldPoints) {
            worldPoints.clear();
        }
    }
}
