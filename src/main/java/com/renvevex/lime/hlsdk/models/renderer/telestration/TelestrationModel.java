/*
 * Keeps the telestration annotations (curves, arrows and push pins) in six uid-keyed maps, three
 * for flat 2D items and three for AR items, and draws them with OpenGL ES 3.0. The lifecycle is
 * setup, then resume and pause around GL context use, then tearDown: setup allocates the matrices,
 * creates the shaders and registers on the EventBus. On each frame, render first calls
 * updateTelestrationCoordinates. That rebuilds the 2D MVP matrix only while coordinatesDirty is
 * set, and rereads the AR camera matrices only when the video manager reports a newer AR matrix
 * time; renderARTelestrations then draws the AR items with depth testing. The factory methods add
 * items to the maps and post TelestrationCreatedEvent. Local AR items lock the AR camera's current
 * frame, and updateARCameraCurrentFrameLock unlocks it once no AR curve or arrow is still being
 * drawn.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.google.ar.core.Anchor;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.Renderable;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class TelestrationModel {
    /**
     * Together with referenceHeight this defines a reference frame 720 * 16 / 9 = 1280 units wide,
     * which toViewPoint and makePoint use to convert between normalized points and view pixels.
     */
    private float aspectRatio = 16.0f / 9.0f;
    private int referenceHeight = 720;
    /**
     * Keyed by each drawable's getUid(); putting a second item with the same uid replaces the
     * first entry in the map.
     */
    private HashMap<String, TelestrationDrawableCurve> curves =
            new HashMap<>();
    private HashMap<String, TelestrationDrawableArrow> arrows =
            new HashMap<>();
    private HashMap<String, TelestrationDrawablePushPin> pushPins =
            new HashMap<>();
    /**
     * Orthographic projection times the photo correction matrix, rebuilt by updateMVPMatrix; it is
     * null until the first render runs with coordinatesDirty set.
     */
    private float[] mvpMatrix;
    /**
     * Starts as identity in setup, is divided by the render bounds in updateScaleMatrix, and is
     * uploaded as the transformationMatrix uniform for curves and push pins; tearDown sets it to
     * null.
     */
    private float[] scaleMatrix;
    private Shader arrowShader = null;
    private Shader textureShader = null;
    /**
     * Starts true so that the first render builds mvpMatrix and applies the photo scale to
     * existing items before anything is drawn.
     */
    private boolean coordinatesDirty = true;

    // ==== AR components ====
    private HashMap<String, ARTelestrationDrawableCurve> arCurves =
            new HashMap<>();
    private HashMap<String, ARTelestrationDrawableArrow> arArrows =
            new HashMap<>();
    private HashMap<String, ARTelestrationDrawablePushPin> arPushPins =
            new HashMap<>();
    /**
     * The AR matrices below are allocated as identity in setup; readARMatrices fills projection,
     * view, pose and light, and updateMVPMatrix fills arTransformationMatrix.
     */
    private float[] projectionMatrix;
    /**
     * Only ever set to identity in setup, so AR curves and arrows are drawn with an identity model
     * matrix.
     */
    private float[] modelMatrix;
    private float[] viewMatrix;
    private float[] poseMatrix;
    private float[] lightMatrix;
    private float[] arTransformationMatrix;
    /**
     * Loaded lazily from the thumbtack raw resource on the first AR push-pin pass and released in
     * tearDown.
     */
    private ARPushPinGLModel pushPinModel;
    /**
     * Weak so that this model does not keep the camera reachable; getARCamera returns null once it
     * has been collected or cleared.
     */
    private WeakReference<ARCamera> arCameraRef;
    private Shader arTelestrationShader = null;
    private Shader arPushPinShader = null;
    /**
     * Timestamp of the last AR metadata read; AR matrices are reread only when the video manager
     * reports a strictly newer time.
     */
    private long lastArMatrixUpdateTime;
    private long lastSyncTime = 0;
    /**
     * True after setup and while no AR curve or arrow is unfinished; volatile because
     * isDrawingCompleted reads it without taking the object lock.
     */
    private volatile boolean drawingCompleted;

    public TelestrationModel() {}

    /**
     * Called from setup and resume; each shader is requested from the shared shader manager under
     * a fixed name with its vertex and fragment raw resources.
     */
    private void createShaders() {
        textureShader = RenderModel.getInstance().getShaderManager()
                .createShader("texture",
                R.raw.texture_vert,
                R.raw.texture_frag);
        arrowShader = RenderModel.getInstance().getShaderManager()
                .createShader("arrow",
                R.raw.arrow_vert,
                R.raw.arrow_frag);

        // AR shaders
        arTelestrationShader = RenderModel.getInstance().getShaderManager()
                .createShader("ar_telestration",
                        R.raw.ar_telestration_solidcolor_vert,
                        R.raw.ar_telestration_solidcolor_frag);
        arPushPinShader = RenderModel.getInstance().getShaderManager()
                .createShader("ar_push_pin",
                        R.raw.ar_push_pin_vert,
                        R.raw.ar_push_pin_frag);
    }

    /**
     * The scale helpers receive the inverse photo scale from updateTelestrationCoordinates; for
     * example a photo scale of 2 gives a width scale of 0.5.
     */
    private static void scaleArrow(float scale, TelestrationDrawableArrow arrow) {
        arrow.setArrowWidthScale(scale);
    }

    private static void scaleCurve(float scale, TelestrationDrawableCurve curve) {
        curve.setWidthScale(scale);
    }

    private static void scalePushPin(float scale, TelestrationDrawablePushPin pin) {
        pin.setScale(scale);
    }

    /**
     * Curves and arrows both draw with arrowShader, while push pins use textureShader.
     */
    private void renderArrow(Rect rect, TelestrationDrawableArrow arrow) {
        arrow.render(arrowShader, rect);
    }

    private void renderCurve(Rect rect, TelestrationDrawableCurve curve) {
        curve.render(arrowShader, rect);
    }

    private void renderPushPin(Rect rect, TelestrationDrawablePushPin pin) {
        pin.render(textureShader, rect);
    }

    // ==== AR methods ====

    private static void smoothCurve(Rect rect, ARTelestrationDrawableCurve curve) {
        CurveSmoother.smooth(curve, rect);
    }

    private static void renderARArrow(Shader shader,
                                      Rect rect,
                                      ARTelestrationDrawableArrow arrow) {
        arrow.render(shader, rect);
    }


    private static void renderARCurve(Shader shader,
                                      Rect rect,
                                      ARTelestrationDrawableCurve curve) {
        curve.render(shader, rect);
    }

    /**
     * A pin is drawn only when it reports it can render and detectCollision against the current
     * camera pose matrix returns false.
     */
    private void renderARPushPin(Shader shader,
                                 Rect rect,
                                 ARTelestrationDrawablePushPin pushPin) {
        if (pushPin.canRender() && !pushPin.detectCollision(poseMatrix)) {
            pushPinModel.render(pushPin, shader, rect);
        }
    }

    /**
     * The three collect helpers add an item to the list only when its onAnchorsUpdated call
     * returns true.
     */
    private static void collectUpdatedARArrow(ARCamera arCamera,
                                              Collection<Anchor> anchors,
                                              ArrayList<ARTelestration> updatedARTelestrationList,
                                              ARTelestrationDrawableArrow arArrow) {
        if (arArrow.onAnchorsUpdated(arCamera, anchors)) {
            updatedARTelestrationList.add(arArrow);
        }
    }

    private static void collectUpdatedARCurve(ARCamera arCamera,
                                              Collection<Anchor> anchors,
                                              ArrayList<ARTelestration> updatedARTelestrationList,
                                              ARTelestrationDrawableCurve arCurve) {
        if (arCurve.onAnchorsUpdated(arCamera, anchors)) {
            updatedARTelestrationList.add(arCurve);
        }
    }

    private static void collectUpdatedARPushPin(ARCamera arCamera,
                                                Collection<Anchor> anchors,
                                                ArrayList<ARTelestration> updatedARTelestrationList,
                                                ARTelestrationDrawablePushPin arPushPin) {
        if (arPushPin.onAnchorsUpdated(arCamera, anchors)) {
            updatedARTelestrationList.add(arPushPin);
        }
    }

    /**
     * Each updated AR item adds its own correction commands to the shared queue, which
     * onAnchorsUpdated then sends in one batch.
     */
    private static void queueCorrectionMatrix(TelestrationQueue queue,
                                              ARTelestration arTelestration) {
        arTelestration.sendCorrectionMatrix(queue);
    }

    /**
     * Marks drawing as in progress and locks the current AR camera frame, unless the
     * telestration is already completed.
     * @see #finishDrawingARTelestration(ARTelestration)
     */
    public void beginDrawingARTelestration(ARTelestration arTelestration) {
        if (arTelestration == null) {
            return;
        }
        // Only an unfinished telestration clears the model-wide flag, and the flag is cleared
        // before the camera check, so isDrawingCompleted reports false even when no camera is set
        // and no frame is locked.
        if (!arTelestration.drawingCompleted) {
            drawingCompleted = false;
            ARCamera arCamera = getARCamera();
            if (arCamera == null) {
                return;
            }
            arCamera.lockCurrentFrame();
        }
    }

    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    public Collection<TelestrationDrawableArrow> getArrows() {
        return new ArrayList<>(arrows.values());
    }

    /**
     * Runs inside arMetaData.read, so every matrix here is taken from the same metadata read; the
     * projection matrix is the AR projection with the horizontal scaleMatrix applied on the left.
     */
    private void readARMatrices(
            float[] scaleMatrix, ARMetaData arMetaData, float[] lightScaleMatrix) {
        // Update projection matrix
        Matrix.multiplyMM(
                projectionMatrix, 0,
                scaleMatrix, 0,
                arMetaData.getProjectionMatrix(), 0
        );
        float[] newViewMatrix = arMetaData.getViewMatrix();
        // Copies into the existing arrays, not replacing them, so the view and pose arrays that
        // renderARTelestrations(Rect) passes on keep the same identity.
        System.arraycopy(newViewMatrix, 0, viewMatrix, 0, viewMatrix.length);
        float[] newPoseMatrix = arMetaData.getPoseMatrix();
        System.arraycopy(newPoseMatrix, 0, poseMatrix, 0, poseMatrix.length);
        // The light matrix is the pose matrix with a 0.2 translation on x and y applied on the
        // left, which puts the light position used in uploadARUniforms beside the camera pose.
        Matrix.multiplyMM(lightMatrix, 0, lightScaleMatrix, 0, arMetaData.getPoseMatrix(), 0);
    }

    /**
     * Returns the photo transformation matrix conjugated as S * P * S^-1, where S fits the
     * receiver's aspect ratio centred inside the viewport's unit square; for a 4:3 receiver on a
     * 16:9 viewport, scaleX is 0.75 and offsetX is 0.125, so x from 0 to 1 maps to 0.125 to 0.875.
     */
    private float[] computeTransformationMatrix(Rect arViewport) {
        float[] transformationMatrix =
                HLGssVideoManager.getInstance().getPhotoTransformationMatrix();
        float viewportAspectRatio = arViewport.width() / (float) arViewport.height();
        float scaleX = getReceiverAspectRatio() / viewportAspectRatio;
        float offsetX = 0.5f * (1.0f - scaleX);
        float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.translateM(scaleMatrix, 0, offsetX, 0.0f, 0.0f);
        Matrix.scaleM(scaleMatrix, 0, scaleX, 1.0f, 1.0f);
        // The product is written back into the array returned by the video manager; the clone is
        // needed because multiplyMM's result must not overlap its inputs.
        Matrix.multiplyMM(
                transformationMatrix, 0,
                scaleMatrix, 0,
                transformationMatrix.clone(), 0
        );
        // Post-multiplying by the inverse scale and then the inverse translation forms S^-1 on the
        // right, which undoes the fit after the photo transform has been applied.
        Matrix.scaleM(transformationMatrix, 0, 1.0f / scaleX, 1.0f, 1.0f);
        Matrix.translateM(transformationMatrix, 0, -offsetX, 0.0f, 0.0f);
        return transformationMatrix;
    }

    /**
     * Tears down and empties all six maps, resets the depth manager's z-index state and posts
     * TelestrationClearedEvent even if the model was already empty.
     */
    public synchronized void clear() {
        StreamSupport.stream(curves.values()).forEach(TelestrationDrawable::tearDown);
        curves.clear();
        StreamSupport.stream(arrows.values()).forEach(TelestrationDrawable::tearDown);
        arrows.clear();
        StreamSupport.stream(pushPins.values()).filter(java8.util.Objects::nonNull)
                .forEach(TelestrationDrawable::tearDown);
        pushPins.clear();
        StreamSupport.stream(arCurves.values()).filter(java8.util.Objects::nonNull)
                .forEach(TelestrationDrawable::tearDown);
        arCurves.clear();
        StreamSupport.stream(arArrows.values()).filter(java8.util.Objects::nonNull)
                .forEach(TelestrationDrawable::tearDown);
        arArrows.clear();
        StreamSupport.stream(arPushPins.values()).filter(java8.util.Objects::nonNull)
                .forEach(TelestrationDrawable::tearDown);
        arPushPins.clear();
        TelestrationManager.getInstance().getDepthManager().reset();
        EventBus.getDefault().post(new TelestrationClearedEvent());
    }

    /**
     * Only drops the references; render requires resume or setup to recreate the 2D shaders, and
     * the AR pass returns early while arTelestrationShader is null.
     */
    private void clearShaders() {
        textureShader = null;
        arrowShader = null;
        arTelestrationShader = null;
        arPushPinShader = null;
    }

    public Collection<TelestrationDrawableCurve> getCurves() {
        return new ArrayList<>(curves.values());
    }

    public Collection<TelestrationDrawablePushPin> getPushPins() {
        return new ArrayList<>(pushPins.values());
    }

    /**
     * Uses the aspect ratio of the renderable that belongs to the receiver participant, and falls
     * back to 4:3 when no renderable is found or a NullPointerException occurs along the lookup
     * chain.
     */
    private float getReceiverAspectRatio() {
        try {
            Renderable receiverRenderable = RenderModel.getInstance()
                    .getRenderableManager()
                    .getRenderableFromParticipantId(HLGssVideoManager.getInstance()
                            .getReceiverId());
            if (receiverRenderable != null) {
                return receiverRenderable.getRenderableAspectRatio();
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return 4.0f / 3.0f;
    }

    /**
     * For example, a photo scale of 2 gives 0.5; a photo scale of 0 gives float Infinity and does
     * not throw.
     */
    private float getPhotoInverseScale() {
        return 1.0f / HLGssVideoManager.getInstance().getPhotoScale();
    }

    /**
     * Converts a normalized point to view pixels: the content width is viewHeight * 16 / 9,
     * centred horizontally, and y is scaled without flipping. For a 1440x1080 view, the width is
     * 1920 and the offset is -240, so x = 0.5 maps to 720.
     */
    public PointF toViewPoint(PointF point, Rect viewRect) {
        float width = referenceHeight * aspectRatio * ((float) viewRect.height() / referenceHeight);
        float offsetX = (viewRect.width() - width) / 2.0f;
        float x = width * point.x + offsetX;
        float y = point.y * viewRect.height();
        return new PointF(x, y);
    }


    /**
     * Marks the telestration as completed and updates the AR camera frame lock.
     * @see #beginDrawingARTelestration(ARTelestration)
     */
    public synchronized void finishDrawingARTelestration(ARTelestration arTelestration) {
        if (arTelestration == null) {
            return;
        }

        // The item's flag is set first so that the lock recomputation below sees it as finished.
        arTelestration.drawingCompleted = true;
        updateARCameraCurrentFrameLock();
    }

    public synchronized ARTelestrationDrawableArrow getARArrow(final String uid) {
        return arArrows.get(uid);
    }

    public synchronized Collection<ARTelestrationDrawableArrow> getARArrows() {
        return new ArrayList<>(arArrows.values());
    }

    public ARCamera getARCamera() {
        WeakReference<ARCamera> arCameraRef = this.arCameraRef;
        if (arCameraRef == null) {
            return null;
        }
        return arCameraRef.get();
    }

    public synchronized ARTelestrationDrawableCurve getARCurve(final String uid) {
        return arCurves.get(uid);
    }

    public synchronized Collection<ARTelestrationDrawableCurve> getARCurves() {
        return new ArrayList<>(arCurves.values());
    }

    public synchronized ARTelestrationDrawablePushPin getARPushPin(final String uid) {
        return arPushPins.get(uid);
    }

    public synchronized Collection<ARTelestrationDrawablePushPin> getARPushPins() {
        return new ArrayList<>(arPushPins.values());
    }

    public synchronized TelestrationDrawableArrow getArrow(final String uid) {
        return arrows.get(uid);
    }

    public synchronized TelestrationDrawableCurve getCurve(final String uid) {
        return curves.get(uid);
    }

    /**
     * Looks up only the 2D curves and then the 2D arrows; a uid that belongs to a push pin or an
     * AR item, or is unknown, yields null.
     */
    public TelestrationDrawable getDrawable(String uid) {
        if (getCurve(uid) != null) {
            return getCurve(uid);
        } else {
            return getArrow(uid);
        }
    }

    public TelestrationDrawablePushPin getPushPin(String uid) {
        return pushPins.get(uid);
    }

    /**
     * Returns without changes when the viewport or the metadata is null, yet
     * updateTelestrationCoordinates still records the new update time. For a 4:3 receiver on a
     * 16:9 viewport, scaleX is 0.75 and shrinks the AR projection horizontally.
     */
    private void updateARMatrices(final ARMetaData arMetaData, final Rect arViewport) {
        if (arViewport == null) {
            return;
        }
        if (arMetaData == null) {
            return;
        }
        float viewportAspectRatio = arViewport.width() / (float) arViewport.height();
        float scaleX = getReceiverAspectRatio() / viewportAspectRatio;
        final float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, scaleX, 1.0f, 1.0f);
        final float[] lightScaleMatrix = new float[16];
        Matrix.setIdentityM(lightScaleMatrix, 0);
        Matrix.translateM(lightScaleMatrix, 0, 0.2f, 0.2f, 0.0f);
        // If the read is interrupted, the error is logged and the AR matrices keep their previous
        // values.
        try {
            arMetaData.read(
                    () -> readARMatrices(
                            scaleMatrix, arMetaData, lightScaleMatrix
                    )
            );
        } catch (InterruptedException ie) {
            Timber.e(ie, "Cannot update the AR meta data");
        }
    }

    /**
     * Activates the program directly with glUseProgram and uploads the camera matrices plus fixed
     * lighting constants; the light and view positions come from the lightMatrix and poseMatrix
     * fields, not from the parameters.
     */
    public void uploadARUniforms(Shader shader,
                                 float[] viewMatrix,
                                 float[] projectionMatrix,
                                 float[] transformationMatrix) {
        GLES30.glUseProgram(shader.program());
        GLES30.glUniformMatrix4fv(shader.getUniformLocation("u_ViewMatrix"),
                1, false, FloatBuffer.wrap(viewMatrix));
        GLES30.glUniformMatrix4fv(shader.getUniformLocation("u_ProjectionMatrix"),
                1, false, FloatBuffer.wrap(projectionMatrix));
        GLES30.glUniformMatrix4fv(shader.getUniformLocation("u_TransformationMatrix"),
                1, false, FloatBuffer.wrap(transformationMatrix));
        float[] lightVector = new float[4];
        float[] modelVector = new float[4];
        // Both vectors have four components, and the glUniform3fv calls below pass one vec3, so
        // only x, y and z are read.
        Matrix.multiplyMV(lightVector, 0,
                this.lightMatrix, 0, ARTelestration.ORIGIN_HOMOGENEOUS, 0);
        Matrix.multiplyMV(modelVector, 0,
                this.poseMatrix, 0, ARTelestration.ORIGIN_HOMOGENEOUS, 0);
        // Light position
        GLES30.glUniform3fv(shader.getUniformLocation("u_LightPos"), 1, 
                FloatBuffer.wrap(lightVector));
        // View position
        GLES30.glUniform3fv(shader.getUniformLocation("u_ViewPos"), 1, 
                FloatBuffer.wrap(modelVector));
        // Ambient light intensity
        GLES30.glUniform1f(shader.getUniformLocation("u_AmbientCoefficient"), 0.4f);
        // Ambient light color
        GLES30.glUniform3fv(shader.getUniformLocation("u_AmbientColor"), 1,
                FloatBuffer.wrap(ARPushPinGLModel.AMBIENT_COLOR));
        // Diffuse light intensity
        GLES30.glUniform1f(shader.getUniformLocation("u_DiffuseCoefficient"), 1.0f);
        // Specular light intensity
        GLES30.glUniform1f(shader.getUniformLocation("u_SpecularCoefficient"), 1.0f);
        // Specular light color
        GLES30.glUniform3fv(shader.getUniformLocation("u_SpecularColor"), 1,
                FloatBuffer.wrap(ARPushPinGLModel.SPECULAR_COLOR));
        // Smoothness of the material
        GLES30.glUniform1f(shader.getUniformLocation("u_Shininess"), 32.0f);
    }

    /**
     * Does nothing when the shader is null; otherwise activates it through the shader manager
     * before uploading the four matrices.
     */
    public void uploadModelUniforms(Shader shader,
                                    float[] modelMatrix,
                                    float[] viewMatrix,
                                    float[] projectionMatrix,
                                    float[] transformationMatrix) {
        if (shader == null) {
            return;
        }
        RenderModel.getInstance().getShaderManager().activateShader(shader, false);
        GLES30.glUniformMatrix4fv(shader.getUniformLocation("u_ModelMatrix"),
                1, false, FloatBuffer.wrap(modelMatrix));
        GLES30.glUniformMatrix4fv(shader.getUniformLocation("u_ViewMatrix"),
                1, false, FloatBuffer.wrap(viewMatrix));
        GLES30.glUniformMatrix4fv(shader.getUniformLocation("u_ProjectionMatrix"),
                1, false, FloatBuffer.wrap(projectionMatrix));
        GLES30.glUniformMatrix4fv(shader.getUniformLocation("u_TransformationMatrix"),
                1, false, FloatBuffer.wrap(transformationMatrix));
    }

    /**
     * The next render recomputes mvpMatrix and reapplies the inverse photo scale to every 2D
     * curve, arrow and push pin.
     */
    public void markCoordinatesDirty() {
        this.coordinatesDirty = true;
    }

    /**
     * Delivered only while this model is registered, which happens from setup until tearDown.
     */
    @Subscribe
    public void handlePhotoTransformationMatrixChangedEvent(PhotoTransformationMatrixChangedEvent event) {
        markCoordinatesDirty();
    }

    public synchronized boolean hasTelestration() {
        return curves.size() > 0 || arrows.size() > 0 || pushPins.size() > 0
                || arCurves.size() > 0 || arArrows.size() > 0 || arPushPins.size() > 0;
    }

    /**
     * Reads the volatile flag without taking the lock, so it can be polled from another thread
     * while drawing is in progress.
     */
    public boolean isDrawingCompleted() {
        return drawingCompleted;
    }

    /**
     * Maps a view pixel to the normalized 1280x720 reference frame and flips y. For a 1440x1080
     * view, w2 is 960 and s is 720/1080, so x = 720 becomes 480 + 160 = 640, which is 0.5, the
     * inverse of the toViewPoint example, and y = 0 becomes 1.
     */
    public PointF makePoint(PointF point, RectF viewRect) {
        float w = referenceHeight * aspectRatio;
        float h2 = referenceHeight;
        float sr = viewRect.width() / viewRect.height();
        float w2 = h2 * sr;
        float s = w2 / viewRect.width();
        float tx = point.x * s + (w - w2) / 2;
        float ty = viewRect.height() - point.y;
        return new PointF(tx / w, ty / viewRect.height());
    }

    public synchronized ARTelestrationDrawableArrow newARArrow(String deviceId,
                                                               String uid,
                                                               float zIndex,
                                                               String colorHex,
                                                               TelestrationLockSession lockSession,
                                                               boolean remote) {
        // The AR arrow and curve factories put the item in the map before calling setup, while
        // newARPushPin calls setup first; all three post TelestrationCreatedEvent.
        ARTelestrationDrawableArrow arArrow =
                new ARTelestrationDrawableArrow(deviceId, uid, zIndex, colorHex, lockSession, remote);
        arArrows.put(arArrow.getUid(), arArrow);
        arArrow.setup();
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return arArrow;
    }

    public synchronized ARTelestrationDrawableCurve newARCurve(String deviceId,
                                                               String uid,
                                                               float zIndex,
                                                               String colorHex,
                                                               TelestrationLockSession lockSession,
                                                               boolean remote) {
        // Delegates with null world points, so the curve starts empty.
        return newARCurve(deviceId, uid, null, zIndex, colorHex, lockSession, remote);
    }

    public synchronized ARTelestrationDrawableCurve newARCurve(String deviceId,
                                                               String uid,
                                                               List<WorldPoint> worldPoints,
                                                               float zIndex,
                                                               String colorHex,
                                                               TelestrationLockSession lockSession,
                                                               boolean remote) {
        ARTelestrationDrawableCurve arCurve =
                new ARTelestrationDrawableCurve(
                        deviceId, uid, worldPoints, zIndex, colorHex, lockSession, remote);
        arCurves.put(arCurve.getUid(), arCurve);
        arCurve.setup();
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return arCurve;
    }

    public synchronized ARTelestrationDrawablePushPin newARPushPin(String deviceId,
                                                                   String uid,
                                                                   float zIndex,
                                                                   String colorHex,
                                                                   TelestrationLockSession lockSession,
                                                                   boolean remote) {
        ARTelestrationDrawablePushPin arPushPin = new ARTelestrationDrawablePushPin(
                deviceId, uid, zIndex, colorHex, lockSession, remote);
        arPushPin.setup();
        arPushPins.put(arPushPin.getUid(), arPushPin);
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return arPushPin;
    }

    /**
     * Passes a null uid and takes the next z index from the depth manager.
     */
    public TelestrationDrawableArrow newArrow(PointF startPoint, PointF endPoint, String colorHex) {
        return newArrow(null, startPoint, endPoint, TelestrationManager
                        .getInstance().getDepthManager().getNextZIndex(),
                colorHex
        );
    }

    public TelestrationDrawableArrow newArrow(String uid,
                                              PointF startPoint,
                                              PointF endPoint,
                                              float zIndex,
                                              String colorHex) {
        // The owning device id is the local participant id.
        return newArrow(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                uid,
                startPoint,
                endPoint,
                zIndex,
                colorHex);
    }

    public synchronized TelestrationDrawableArrow newArrow(String deviceId,
                                              String uid,
                                              PointF startPoint,
                                              PointF endPoint,
                                              float zIndex,
                                              String colorHex) {
        TelestrationDrawableArrow arrow = new TelestrationDrawableArrow(
                deviceId,
                uid,
                startPoint,
                endPoint,
                zIndex,
                colorHex
        );
        // Sets the width scale after setup to the current inverse photo scale, so a new item
        // matches the items that updateTelestrationCoordinates has already rescaled.
        arrows.put(arrow.getUid(), arrow);
        arrow.setup();
        arrow.setArrowWidthScale(getPhotoInverseScale());
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return arrow;
    }

    public synchronized TelestrationDrawableCurve newCurve(String deviceId,
                                                           String uid,
                                                           List<PointF> points,
                                                           float zIndex,
                                                           String colorHex) {
        TelestrationDrawableCurve curve = new TelestrationDrawableCurve(
                deviceId,
                uid,
                points,
                zIndex,
                colorHex
        );
        curves.put(curve.getUid(), curve);
        curve.setup();
        curve.setWidthScale(getPhotoInverseScale());
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return curve;
    }

    public TelestrationDrawableCurve newCurve(String uid,
                                              List<PointF> points,
                                              float zIndex,
                                              String colorHex) {
        return newCurve(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                uid,
                points,
                zIndex,
                colorHex);
    }

    /**
     * Uses a null uid and the depth manager's next z index, and records the local participant as
     * the owner.
     */
    public TelestrationDrawableCurve newCurve(ArrayList<PointF> points, String colorHex) {
        return newCurve(null, points, TelestrationManager
                .getInstance().getDepthManager().getNextZIndex(), colorHex);
    }

    public synchronized ARTelestrationDrawableArrow newLocalARArrow(
            String colorHex,
            TelestrationLockSession lockSession
    ) {
        // Unlike newLocalARCurve and the remote factories, which pass a fixed z index of 1.0,
        // local AR arrows and push pins take the depth manager's next z index.
        float zIndex = TelestrationManager
                .getInstance().getDepthManager().getNextZIndex();
        return newLocalARArrow(HLGssVideoManager.getInstance().getLocalParticipant()
                .getParticipantId(), null, zIndex, colorHex, lockSession);
    }

    public synchronized ARTelestrationDrawableArrow newLocalARArrow(String deviceId,
                                                                    String uid,
                                                                    float zIndex,
                                                                    String colorHex,
                                                                    TelestrationLockSession lockSession) {
        ARTelestrationDrawableArrow arArrow = newARArrow(
                deviceId, uid, zIndex, colorHex, lockSession, false
        );
        // The camera passed may be null when none is set; beginDrawingARTelestration then locks
        // the camera's current frame while the arrow is being drawn.
        arArrow.setupForLocalCamera(getARCamera());
        beginDrawingARTelestration(arArrow);
        return arArrow;
    }

    public synchronized ARTelestrationDrawableCurve newLocalARCurve(String colorHex,
                                                                    TelestrationLockSession lockSession) {
        // Uses a fixed z index of 1.0, not the depth manager's next value.
        return newLocalARCurve(HLGssVideoManager.getInstance().getLocalParticipant()
                .getParticipantId(), null, 1.0f, colorHex, lockSession);
    }

    public synchronized ARTelestrationDrawableCurve newLocalARCurve(String deviceId,
                                                                    String uid,
                                                                    float zIndex,
                                                                    String colorHex,
                                                                    TelestrationLockSession lockSession) {
        ARTelestrationDrawableCurve arCurve = newARCurve(
                deviceId,
                uid,
                null,
                zIndex,
                colorHex,
                lockSession,
                false
        );
        // Sets up against the local camera and starts the frame lock, like the arrow and push-pin
        // versions.
        arCurve.setupForLocalCamera(getARCamera());
        beginDrawingARTelestration(arCurve);
        return arCurve;
    }

    public synchronized ARTelestrationDrawablePushPin newLocalARPushPin(String colorHex,
                                                                        TelestrationLockSession lockSession) {
        float zIndex = TelestrationManager.getInstance().getDepthManager().getNextZIndex();
        return newLocalARPushPin(
                HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                null,
                zIndex,
                colorHex,
                lockSession
        );
    }

    public synchronized ARTelestrationDrawablePushPin newLocalARPushPin(String deviceId,
                                                                        String uid,
                                                                        float zIndex,
                                                                        String colorHex,
                                                                        TelestrationLockSession lockSession) {
        ARTelestrationDrawablePushPin arPushPin = newARPushPin(
                deviceId,
                uid,
                zIndex,
                colorHex,
                lockSession,
                false
        );
        // Because the pin is in arPushPins and not in the curve or arrow maps,
        // updateARCameraCurrentFrameLock does not wait for it when deciding to unlock.
        arPushPin.setupForLocalCamera(getARCamera());
        beginDrawingARTelestration(arPushPin);
        return arPushPin;
    }

    public TelestrationDrawablePushPin newPushPin(PointF pushPinPoint, String colorHex) {
        // Uses a null uid and the depth manager's next z index, with the local participant as
        // owner.
        return newPushPin(null, pushPinPoint,
                TelestrationManager.getInstance().getDepthManager().getNextZIndex(),
                colorHex);
    }

    public TelestrationDrawablePushPin newPushPin(String uid,
                                                  PointF pushPinPoint,
                                                  float zIndex,
                                                  String colorHex) {
        return newPushPin(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                uid,
                pushPinPoint,
                zIndex,
                colorHex);
    }

    public synchronized TelestrationDrawablePushPin newPushPin(String deviceId,
                                                  String uid,
                                                  PointF pushPinPoint,
                                                  float zIndex,
                                                  String colorHex) {
        // The z index parameter is not passed to the push-pin constructor.
        TelestrationDrawablePushPin pushPin = new TelestrationDrawablePushPin(
                deviceId,
                uid,
                pushPinPoint,
                colorHex
        );
        // The pin is stored, set up, and then scaled to the current inverse photo scale.
        pushPins.put(pushPin.getUid(), pushPin);
        pushPin.setup();
        pushPin.setScale(getPhotoInverseScale());
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        return pushPin;
    }

    public synchronized ARTelestrationDrawableArrow newRemoteARArrow(String colorHex,
                                                                     TelestrationLockSession lockSession) {
        // Remote factories use the local participant id, a null uid and a z index of 1.0 unless
        // given explicit values.
        return newRemoteARArrow(HLGssVideoManager.getInstance().getLocalParticipant()
                .getParticipantId(), null, 1.0f, colorHex, lockSession);
    }

    public synchronized ARTelestrationDrawableArrow newRemoteARArrow(String deviceId,
                                                                     String uid,
                                                                     float zIndex,
                                                                     String colorHex,
                                                                     TelestrationLockSession lockSession) {
        // Remote items are created with remote set to true and set up for the remote camera; they
        // do not call beginDrawingARTelestration, so they never lock the camera frame.
        ARTelestrationDrawableArrow arArrow = newARArrow(deviceId, uid, zIndex, colorHex, lockSession, true);
        arArrow.setupForRemoteCamera();
        return arArrow;
    }

    public synchronized ARTelestrationDrawableCurve newRemoteARCurve(String colorHex,
                                                                     TelestrationLockSession lockSession) {
        return newRemoteARCurve(HLGssVideoManager.getInstance().getLocalParticipant()
                .getParticipantId(), null, 1.0f, colorHex, lockSession);
    }

    public synchronized ARTelestrationDrawableCurve newRemoteARCurve(String deviceId,
                                                                     String uid,
                                                                     float zIndex,
                                                                     String colorHex,
                                                                     TelestrationLockSession lockSession) {
        // Goes through the six-argument newARCurve, which passes null world points.
        ARTelestrationDrawableCurve arCurve = newARCurve(deviceId, uid, zIndex, colorHex, lockSession, true);
        arCurve.setupForRemoteCamera();
        return arCurve;
    }

    public synchronized ARTelestrationDrawablePushPin newRemoteARPushPin(String colorHex,
                                                                         TelestrationLockSession lockSession) {
        return newRemoteARPushPin(HLGssVideoManager.getInstance().getLocalParticipant()
                .getParticipantId(), null, 1.0f, colorHex, lockSession);
    }

    public synchronized ARTelestrationDrawablePushPin newRemoteARPushPin(String deviceId,
                                                                         String uid,
                                                                         float zIndex,
                                                                         String colorHex,
                                                                         TelestrationLockSession lockSession) {
        ARTelestrationDrawablePushPin arPushPin = newARPushPin(
                deviceId,
                uid,
                zIndex,
                colorHex,
                lockSession,
                true
        );
        // As with the other remote AR items, no frame lock is taken here.
        arPushPin.setupForRemoteCamera();
        return arPushPin;
    }

    /**
     * Iterates over snapshots of the three AR maps taken through the synchronized getters, so the
     * map lock is not held while anchors are processed; the method itself is not synchronized.
     */
    public void onAnchorsUpdated(ARCamera arCamera, Collection<Anchor> anchors) {
        ArrayList<ARTelestration> updatedARTelestrationList = new ArrayList<>();
        // Collect all the updated AR telestrations
        StreamSupport.stream(getARCurves())
                .forEach(arCurve -> collectUpdatedARCurve(
                        arCamera, anchors, updatedARTelestrationList, arCurve
                ));
        StreamSupport.stream(getARArrows())
                .forEach(arArrow -> collectUpdatedARArrow(
                        arCamera, anchors, updatedARTelestrationList, arArrow
                ));
        StreamSupport.stream(getARPushPins())
                .forEach(arPushPin -> collectUpdatedARPushPin(
                        arCamera, anchors, updatedARTelestrationList, arPushPin
                ));
        // When no item reports an anchor change, nothing is queued or sent.
        if (updatedARTelestrationList.isEmpty()) {
            return;
        }

        // Each updated item appends its correction matrix commands, and the whole queue goes out
        // in one sendTelestrationCommands call.
        TelestrationQueue queue = new TelestrationQueue();
        StreamSupport.stream(updatedARTelestrationList)
                .forEach(updatedARTelestration -> queueCorrectionMatrix(
                        queue, updatedARTelestration
                ));
        List<GssStateCommand> commands = queue.getCommandQueue();
        HLGssVideoManager.getInstance().getTelestrationCommunicator()
                .sendTelestrationCommands(commands);
    }

    /**
     * Pauses the 2D push pins and drops the shader references; resume recreates the shaders and
     * resumes the pins.
     */
    public void pause() {
        Timber.v("tearDown");
        StreamSupport.stream(pushPins.values()).filter(java8.util.Objects::nonNull)
                .forEach(TelestrationDrawablePushPin::pause);
        clearShaders();
    }

    /**
     * The lock is recomputed only when an item was actually removed, since removing the last
     * unfinished item can allow the frame to be unlocked; the removed item is returned without
     * tearDown being called.
     */
    public synchronized ARTelestrationDrawableArrow removeARArrow(final String uid) {
        ARTelestrationDrawableArrow arArrow = arArrows.remove(uid);
        if (arArrow != null) {
            updateARCameraCurrentFrameLock();
        }
        return arArrow;
    }

    public synchronized ARTelestrationDrawableCurve removeARCurve(final String uid) {
        ARTelestrationDrawableCurve arCurve = arCurves.remove(uid);
        if (arCurve != null) {
            updateARCameraCurrentFrameLock();
        }
        return arCurve;
    }

    public synchronized ARTelestrationDrawablePushPin removeARPushPin(final String uid) {
        ARTelestrationDrawablePushPin arPushPin = arPushPins.remove(uid);
        if (arPushPin != null) {
            updateARCameraCurrentFrameLock();
        }
        return arPushPin;
    }

    /**
     * Removes the arrow from the map and returns it without calling tearDown.
     */
    public synchronized TelestrationDrawable removeArrow(final String uid) {
        return arrows.remove(uid);
    }

    public synchronized TelestrationDrawable removeCurve(final String uid) {
        return curves.remove(uid);
    }

    /**
     * Checks the maps in a fixed order and removes only the first match, so a uid present in two
     * maps loses just the earlier one.
     */
    public TelestrationDrawable removeDrawable(String uid) {
        TelestrationDrawable drawable = null;
        if (getCurve(uid) != null) {
            drawable = removeCurve(uid);
        } else if (getArrow(uid) != null) {
            drawable = removeArrow(uid);
        } else if (getPushPin(uid) != null) {
            drawable = removePushPin(uid);
        } else if (getARCurve(uid) != null) {
            drawable = removeARCurve(uid);
        } else if (getARArrow(uid) != null) {
            drawable = removeARArrow(uid);
        } else if (getARPushPin(uid) != null) {
            drawable = removeARPushPin(uid);
        }
        // Posts TelestrationClearedEvent whenever all six maps are empty afterwards, including
        // when the uid was not found and the model was already empty.
        if (arrows.isEmpty() && curves.isEmpty() && pushPins.isEmpty() && arArrows.isEmpty() && arCurves.isEmpty() && arPushPins.isEmpty()) {
            EventBus.getDefault().post(new TelestrationClearedEvent());
        }
        return drawable;
    }

    /**
     * Unlike the other remove methods, this one tears the push pin down before returning it.
     */
    public synchronized TelestrationDrawable removePushPin(final String uid) {
        TelestrationDrawablePushPin drawing = pushPins.remove(uid);
        if (drawing != null) {
            drawing.tearDown();
        }
        return drawing;
    }

    /**
     * Requires the 2D shaders to exist, which means after setup or resume and not after pause;
     * coordinates and AR matrices are refreshed before any drawing.
     */
    public synchronized void render(final Rect renderBounds) {
        updateTelestrationCoordinates(renderBounds);

        RenderModel.getInstance().getShaderManager().activateShader(arrowShader, false);
        GLES30.glUniformMatrix4fv(arrowShader.getMatrixHandle(), 1, false, mvpMatrix, 0);
        GLES30.glUniformMatrix4fv(arrowShader.getUniformLocation("transformationMatrix"), 1, false, scaleMatrix, 0);
        StreamSupport.stream(curves.values())
                .forEach(curve -> renderCurve(renderBounds, curve));
        // The arrow pass uploads only the MVP matrix; the transformationMatrix uniform set before
        // the curve pass stays in the same program.
        RenderModel.getInstance().getShaderManager().activateShader(arrowShader, false);
        GLES30.glUniformMatrix4fv(arrowShader.getMatrixHandle(), 1, false, mvpMatrix, 0);
        StreamSupport.stream(arrows.values())
                .forEach(arrow -> renderArrow(renderBounds, arrow));
        RenderModel.getInstance().getShaderManager().activateShader(textureShader, false);
        GLES30.glUniformMatrix4fv(textureShader.getMatrixHandle(), 1, false, mvpMatrix, 0);
        GLES30.glUniformMatrix4fv(textureShader.getUniformLocation("transformationMatrix"), 1, false, scaleMatrix, 0);
        StreamSupport.stream(pushPins.values()).filter(java8.util.Objects::nonNull)
                .forEach(pushPin -> renderPushPin(renderBounds, pushPin));
    }

    /**
     * Loads the pin model on first use; if loading fails, the error is logged, this pass is
     * skipped, and the next call tries again because pushPinModel is still null.
     */
    public void renderARPushPins(Rect arViewport,
                                 float[] viewMatrix,
                                 float[] projectionMatrix,
                                 float[] transformationMatrix) {
        // Load the push-pin model.
        if (pushPinModel == null) {
            Resources res = HLGssVideoManager.getInstance().getContext().getResources();
            try (InputStream inputStreamPushPin =
                         res.openRawResource(R.raw.thumbtack)) {
                pushPinModel = ARPushPinGLModel.load(inputStreamPushPin);
            } catch (Exception ex) {
                Timber.e(ex, "Cannot load the push pin model");
            }
        }
        if (pushPinModel == null) {
            return;
        }

        Shader shader = arPushPinShader;
        uploadARUniforms(shader, viewMatrix, projectionMatrix, transformationMatrix);
        // The mesh attributes are bound once for all pins and unbound after the loop.
        int positionLocation = shader.getAttribLocation("a_Position");
        int normalLocation = shader.getAttribLocation("a_Normal");
        pushPinModel.bind(positionLocation, normalLocation);
        StreamSupport.stream(arPushPins.values())
                .forEach(arPushPin -> renderARPushPin(shader, arViewport, arPushPin));
        pushPinModel.unbind(positionLocation, normalLocation);
    }

    /**
     * Smooths the AR curves, then draws with the field matrices from readARMatrices and
     * updateMVPMatrix.
     */
    public void renderARTelestrations(final Rect arViewport) {
        // Smooth each curve.
        StreamSupport.stream(getARCurves())
                .forEach(curve -> smoothCurve(arViewport, curve));

        renderARTelestrations(arViewport,
                viewMatrix,
                projectionMatrix,
                arTransformationMatrix);
    }

    public synchronized void renderARTelestrations(final Rect arViewport,
                                                   float[] viewMatrix,
                                                   float[] projectionMatrix,
                                                   float[] transformationMatrix) {
        // Returns while the AR shader is null, which covers the time after pause, after tearDown,
        // and before the first setup.
        if (arTelestrationShader == null) {
            return;
        }
        // Depth testing with GL_LESS is enabled only for the AR pass and is disabled at the end,
        // so the 2D passes are not affected.
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthFunc(GLES30.GL_LESS);
        Shader shader = arTelestrationShader;
        uploadModelUniforms(
                shader, modelMatrix, viewMatrix, projectionMatrix, transformationMatrix
        );
        StreamSupport.stream(arCurves.values())
                .forEach(arCurve -> renderARCurve(shader, arViewport, arCurve));
        StreamSupport.stream(arArrows.values())
                .forEach(arArrow -> renderARArrow(shader, arViewport, arArrow));
        // Push pins use their own shader and lighting uniforms, so this call switches the active
        // program after the curves and arrows are drawn.
        renderARPushPins(
                arViewport,
                viewMatrix,
                projectionMatrix,
                transformationMatrix
        );
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
    }

    /**
     * Must run on the GL thread, since createShaders goes through the shader manager.
     */
    public void resume() {
        Timber.v("setup");
        createShaders();
        StreamSupport.stream(pushPins.values()).filter(java8.util.Objects::nonNull)
                .forEach(TelestrationDrawablePushPin::resume);
    }

    /**
     * Passing null clears the reference, so getARCamera returns null afterwards.
     */
    public void setARCamera(ARCamera arCamera) {
        if (arCamera == null) {
            this.arCameraRef = null;
        } else {
            this.arCameraRef = new WeakReference<>(arCamera);
        }
    }

    /**
     * Clears only the 2D maps before creating shaders and registering for events; the AR maps keep
     * their entries.
     */
    public synchronized void setup() {
        Timber.v("setup");
        curves.clear();
        arrows.clear();
        pushPins.clear();
        createShaders();
        EventBus.getDefault().register(this);

        projectionMatrix = new float[16];
        Matrix.setIdentityM(projectionMatrix, 0);
        modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        viewMatrix = new float[16];
        Matrix.setIdentityM(viewMatrix, 0);
        poseMatrix = new float[16];
        Matrix.setIdentityM(poseMatrix, 0);
        lightMatrix = new float[16];
        Matrix.setIdentityM(lightMatrix, 0);
        // arTransformationMatrix is rewritten in place by updateMVPMatrix, so it must be allocated
        // here before the first AR-enabled render.
        arTransformationMatrix = new float[16];
        Matrix.setIdentityM(arTransformationMatrix, 0);
        scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        lastArMatrixUpdateTime = 0;
        // With no AR item being drawn yet, the model starts in the completed state.
        drawingCompleted = true;
    }

    /**
     * After this, projectionMatrix, arTransformationMatrix and scaleMatrix are null, so setup must
     * run again before rendering.
     */
    public synchronized void tearDown() {
        Timber.v("tearDown");
        EventBus.getDefault().unregister(this);
        clear();
        if (pushPinModel != null) {
            pushPinModel.tearDown();
            pushPinModel = null;
        }
        clearShaders();
        projectionMatrix = null;
        arTransformationMatrix = null;
        lastArMatrixUpdateTime = 0;
        scaleMatrix = null;
    }

    /**
     * Scans the AR curves and then the AR arrows for any unfinished item, with push pins not
     * checked. It sets drawingCompleted from the result and unlocks the camera frame only when
     * none is unfinished; locking happens only in beginDrawingARTelestration.
     */
    public synchronized void updateARCameraCurrentFrameLock() {
        boolean updateDrawingCompleted = false;
        for (ARTelestrationDrawableCurve arCurve : arCurves.values()) {
            if (arCurve != null) {
                if (!arCurve.drawingCompleted) {
                    updateDrawingCompleted = true;
                    break;
                }
            }
        }
        if (!updateDrawingCompleted) {
            for (ARTelestrationDrawableArrow arArrow : arArrows.values()) {
                if (arArrow != null) {
                    if (!arArrow.drawingCompleted) {
                        updateDrawingCompleted = true;
                        break;
                    }
                }
            }
        }
        // The flag is updated even when no camera is set; only the unlock step below needs a
        // camera.
        drawingCompleted = !updateDrawingCompleted;
        ARCamera arCamera = getARCamera();
        if (arCamera == null) {
            return;
        }
        if (!updateDrawingCompleted) {
            arCamera.unlockCurrentFrame();
        }
    }

    /**
     * Sets the item's flag, but recomputes the frame lock only when the local role is RECEIVER;
     * this method is not synchronized, although the recomputation is.
     */
    public void updateDrawingCompleted(ARTelestration telestration, boolean drawingCompleted) {
        if (telestration == null) {
            return;
        }
        telestration.drawingCompleted = drawingCompleted;
        if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER) {
            updateARCameraCurrentFrameLock();
        }
    }

    public synchronized void updateMVPMatrix(Rect renderBounds) {
        // Orthographic projection.
        final float[] ortho = new float[16];
        // Maps x and y from 0..1 to clip space -1..1, so a point at 0.5 lands at the centre of the
        // bounds.
        Matrix.orthoM(ortho, 0, 0, 1.0f, 0, 1.0f, -100f, 100f);
        // Photo correction matrix.
        float[] photoC = computeTransformationMatrix(renderBounds);
        // The photo correction is applied first, in the unit square, and the orthographic
        // projection is applied last.
        mvpMatrix = new float[16];
        Matrix.multiplyMM(mvpMatrix, 0, ortho, 0, photoC, 0);

        if (HLGssVideoManager.getInstance().isArTelestrationEnabled()) {
            // arT is the arTransformationMatrix field itself, so each multiplication below updates
            // the field in place.
            float[] arT = arTransformationMatrix;
            float[] m = new float[16];
            // Reset the matrix
            Matrix.setIdentityM(arT, 0);
            Matrix.setIdentityM(m, 0);
            // Map from [-1, 1] to [0, 1], apply the photo correction, then map back.
            Matrix.scaleM(m, 0, 0.5f, 0.5f, 1.0f);
            // Each step multiplies on the left, so arT ends as Scale(2) * T(-0.5) * photoC *
            // T(0.5) * Scale(0.5). With photoC identity, x = 1 goes to 0.5, then 1, then 0.5, then
            // back to 1, which gives the identity matrix.
            Matrix.multiplyMM(arT, 0, m, 0, arT.clone(), 0);
            Matrix.setIdentityM(m, 0);
            Matrix.translateM(m, 0, 0.5f, 0.5f, 0);
            Matrix.multiplyMM(arT, 0, m, 0, arT.clone(), 0);
            Matrix.multiplyMM(arT, 0, photoC, 0, arT.clone(), 0);
            Matrix.setIdentityM(m, 0);
            Matrix.translateM(m, 0, -0.5f, -0.5f, 0);
            Matrix.multiplyMM(arT, 0, m, 0, arT.clone(), 0);
            // Finally, scale it up
            Matrix.setIdentityM(m, 0);
            Matrix.scaleM(m, 0, 2.0f, 2.0f, 1.0f);
            Matrix.multiplyMM(arT, 0, m, 0, arT.clone(), 0);
            Timber.d("AR Matrix: " + Arrays.toString(photoC) +
                    ", " + Arrays.toString(arTransformationMatrix));
        }
    }

    /**
     * Maps pixels to unit coordinates; for a 1920-pixel-wide bounds, x is multiplied by 1/1920.
     */
    public synchronized void updateScaleMatrix(Rect renderBounds) {
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, 1.0f / renderBounds.width(),
                1.0f / renderBounds.height(), 1.0f);
    }

    public synchronized void updateTelestrationCoordinates(Rect renderBounds) {
        // The photo scale is reapplied to the 2D items only on this dirty path, so a photo scale
        // change has no effect until markCoordinatesDirty is called.
        if (this.coordinatesDirty) {
            this.updateMVPMatrix(renderBounds);
            final float inverseScale = getPhotoInverseScale();
            StreamSupport.stream(curves.values())
                    .forEach(curve -> scaleCurve(inverseScale, curve));
            StreamSupport.stream(arrows.values())
                    .forEach(arrow -> scaleArrow(inverseScale, arrow));
            StreamSupport.stream(pushPins.values())
                    .forEach(pushPin -> scalePushPin(inverseScale, pushPin));
            coordinatesDirty = false;
        }
        // Update AR matrices.
        HLGssVideoManager videoManager = HLGssVideoManager.getInstance();
        if (!videoManager.isArTelestrationEnabled()) {
            return;
        }
        long arMatrixUpdateTime = videoManager.getArMatrixUpdateTime();
        // Strictly newer times only; equal timestamps skip the read, and the time is recorded even
        // if updateARMatrices returned early.
        if (lastArMatrixUpdateTime < arMatrixUpdateTime) {
            updateARMatrices(videoManager.getArMetaData(), renderBounds);
            lastArMatrixUpdateTime = arMatrixUpdateTime;
        }
    }
}
