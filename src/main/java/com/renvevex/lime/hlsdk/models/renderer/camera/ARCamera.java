/*
 * The frame loop runs on the camera thread. openCamera posts openOnCameraThread, which resumes the
 * session and schedules updateFrame. Each update then reschedules itself while open is true. Each
 * update refreshes the shared current frame and metadata unless they are locked, reports tracking
 * changes and moved anchors, and then writes the image to the ring or captures it for a freeze.
 * freeze only marks FREEZING, and the next frame turns that into FROZEN. startPreview clears the
 * freeze again. Callbacks to HLCameraCallback are always posted to the main handler.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.Image;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.google.ar.core.Anchor;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;
import com.torvator.camera.HLCameraSetup;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The back camera through an ARCore session, run on the camera thread: every frame goes into
 * BufferManager's local ring with its ARMetaData, moved anchors and tracking changes go to the
 * delegate, and a freeze hands the next frame on as a JPEG. ARCore needs a GL context to update,
 * so the camera thread gets an offscreen one with the camera texture.
 */
public class ARCamera implements HLCameraInterface {
    /**
     * Clip distances passed to getProjectionMatrix; ARCore works in metres.
     */
    private static final float NEAR_PLANE = 0.1f;
    private static final float FAR_PLANE = 100.0f;

    private final HLCameraCallback callback;
    private final Handler cameraHandler;
    private final Handler mainHandler;
    /**
     * One Runnable instance, so removeCallbacks can find and drop a pending update.
     */
    private final Runnable frameUpdate = this::updateFrame;

    private Session session;
    private ARCameraDelegate delegate;
    /**
     * Volatile fields are written on one thread and read on another, such as open set by
     * openCamera and read by updateFrame. The 640x480 size holds only until openOnCameraThread
     * reads the real image size.
     */
    private volatile boolean open = false;
    private volatile FrozenState frozenState = FrozenState.NOT_FROZEN;
    private volatile int displayRotation = Surface.ROTATION_0;
    private volatile int rotation = 0;
    private volatile int videoWidth = 640;
    private volatile int videoHeight = 480;

    /**
     * These three fields are guarded by this.
     */
    private Frame currentFrame;
    private ARMetaData currentMetaData;
    private boolean frameLocked = false;
    /**
     * Last reported tracking values; reportTracking compares against them so only changes reach
     * the delegate.
     */
    private TrackingState trackingState;
    private TrackingFailureReason trackingFailureReason;

    /**
     * eglDisplay doubles as the flag for whether the offscreen context exists.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public ARCamera(HLCameraCallback callback, Handler cameraHandler, Handler mainHandler) {
        this.callback = callback;
        this.cameraHandler = cameraHandler;
        this.mainHandler = mainHandler;
    }

    /**
     * Creates the ARCore session; isSupported tells whether that worked.
     */
    public void setup(Activity activity) {
        // UnsatisfiedLinkError is caught as well as exceptions, so a missing native library also
        // leaves session null and isSupported false.
        try {
            session = new Session(activity);
            Config config = new Config(session);
            // In BLOCKING mode session.update waits for a new camera frame, which paces the
            // self-rescheduling update loop at the camera rate.
            config.setUpdateMode(Config.UpdateMode.BLOCKING);
            config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
            config.setFocusMode(Config.FocusMode.AUTO);
            session.configure(config);
        } catch (Exception | UnsatisfiedLinkError e) {
            Timber.e(e, "ARCore session not available");
            session = null;
        }
    }

    public boolean isSupported() {
        return session != null;
    }

    public void tearDown() {
        releaseCamera();
        // Posted after the pause task that releaseCamera queued, and the handler runs tasks in
        // order, so the session is paused before it is closed.
        cameraHandler.post(() -> {
            if (session != null) {
                session.close();
                session = null;
            }
            destroyGlContext();
        });
    }

    public void setDelegate(ARCameraDelegate delegate) {
        this.delegate = delegate;
    }

    public synchronized Frame getCurrentFrame() {
        return currentFrame;
    }

    public synchronized ARMetaData getCurrentMetaData() {
        return currentMetaData;
    }

    /**
     * Keeps the current frame and its metadata while a telestration is drawn on it.
     */
    public synchronized void lockCurrentFrame() {
        // While locked, updateFrame neither replaces currentFrame nor updates currentMetaData, but
        // images still go to the ring.
        frameLocked = true;
    }

    public synchronized void unlockCurrentFrame() {
        frameLocked = false;
    }

    /**
     * Null when ARCore can't anchor the pose now, e.g. while not tracking.
     */
    public Anchor createAnchor(Pose pose) {
        try {
            // Also null before setup succeeded or after tearDown.
            return session == null ? null : session.createAnchor(pose);
        } catch (Exception e) {
            Timber.w(e, "Cannot create an anchor");
            return null;
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void executeAsyncTask(Runnable task) {
        cameraHandler.post(task);
    }

    /**
     * Runs the task on the camera thread and waits for it, at most timeoutMs.
     */
    public void executeSyncTask(Runnable task, long timeoutMs) {
        // Already on the camera thread: posting and then waiting would block the looper that must
        // run the task, so it runs inline.
        if (Looper.myLooper() == cameraHandler.getLooper()) {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(task, null);
        cameraHandler.post(future);
        try {
            // On timeout the wait ends with a logged warning, but the task stays queued and may
            // still run later.
            future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Timber.w(e, "AR camera task did not finish");
        }
    }

    @Override
    public int getNumberOfCameras() {
        return 1;
    }

    @Override
    public int getOffIcon() {
        return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_off);
    }

    @Override
    public int getOnIcon() {
        return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_on);
    }

    @Override
    public int getOpenCameraId() {
        return HLCameraCallback.AR_CAMERA_ID;
    }

    @Override
    public boolean isCameraOpen() {
        return open;
    }

    @Override
    public boolean isTorched() {
        return false;
    }

    @Override
    public FrozenState getFrozenState() {
        return frozenState;
    }

    @Override
    public void freeze() {
        // Only marks FREEZING. The capture happens in handOnImage on the next frame, so this is a
        // no-op when closed or when already freezing or frozen.
        if (open && frozenState == FrozenState.NOT_FROZEN) {
            frozenState = FrozenState.FREEZING;
        }
    }

    @Override
    public void openCamera(HLCameraSetup setup) {
        // open is set before posting, so a second call before the camera thread runs cannot open
        // twice.
        if (open || session == null) {
            return;
        }
        open = true;
        frozenState = FrozenState.NOT_FROZEN;
        cameraHandler.post(this::openOnCameraThread);
    }

    @Override
    public void releaseCamera() {
        if (!open) {
            return;
        }
        open = false;
        // Drops a queued update; any that still runs sees open false and returns.
        cameraHandler.removeCallbacks(frameUpdate);
        cameraHandler.post(() -> {
            if (session != null) {
                session.pause();
            }
            synchronized (this) {
                currentFrame = null;
            }
            frozenState = FrozenState.NOT_FROZEN;
            mainHandler.post(callback::onCameraReleased);
        });
    }

    @Override
    public void startPreview() {
        frozenState = FrozenState.NOT_FROZEN;
    }

    @Override
    public boolean setTorch(boolean on) {
        return false;
    }

    @Override
    public void swapCamera(HLCameraSetup setup) {
    }

    /**
     * Returns the degrees the image is turned against the display, as HLCamera does for the back
     * camera.
     */
    @Override
    public int setCurrentRotation(int rot) {
        displayRotation = rot;
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        } catch (Exception e) {
            Timber.e(e, "Cannot read the back camera orientation");
        }
        // For back-camera orientation 90: ROTATION_0 gives 90, ROTATION_90 gives 0, and
        // ROTATION_270 gives (90 - 270 + 360) % 360 = 180. If getCameraInfo fails, orientation
        // keeps its default of 0.
        rotation = (info.orientation - rot * 90 + 360) % 360;
        // The session is used only on the camera thread, so the geometry change is posted there.
        cameraHandler.post(this::applyDisplayGeometry);
        return rotation;
    }

    private void applyDisplayGeometry() {
        if (session != null) {
            session.setDisplayGeometry(displayRotation, videoWidth, videoHeight);
        }
    }

    private void openOnCameraThread() {
        try {
            // The GL context comes first because it also hands the session its camera texture,
            // before resume and the first update.
            createGlContext();
            session.resume();
            Size size = session.getCameraConfig().getImageSize();
            videoWidth = size.getWidth();
            videoHeight = size.getHeight();
            applyDisplayGeometry();
        } catch (Exception e) {
            Timber.e(e, "Cannot open the AR camera");
            // Resetting open lets a later openCamera try again.
            open = false;
            mainHandler.post(() -> callback.onCameraOpenError(HLCameraCallback.AR_CAMERA_ID));
            return;
        }
        mainHandler.post(() -> callback.onCameraOpened(HLCameraCallback.AR_CAMERA_ID));
        scheduleFrameUpdate();
    }

    /**
     * Runs on the camera thread, so at most one update is ever pending.
     */
    private void scheduleFrameUpdate() {
        cameraHandler.removeCallbacks(frameUpdate);
        if (open) {
            cameraHandler.post(frameUpdate);
        }
    }

    private void updateFrame() {
        if (!open || session == null) {
            return;
        }
        try {
            // Waits for the next camera frame because the session is in BLOCKING mode.
            Frame frame = session.update();
            com.google.ar.core.Camera camera = frame.getCamera();
            float[] view = new float[16];
            float[] projection = new float[16];
            float[] pose = new float[16];
            camera.getViewMatrix(view, 0);
            camera.getProjectionMatrix(projection, 0, NEAR_PLANE, FAR_PLANE);
            camera.getDisplayOrientedPose().toMatrix(pose, 0);
            // frameMetaData is a new object per frame and travels with that frame's image.
            // currentMetaData is one shared object that is updated in place.
            ARMetaData frameMetaData = new ARMetaData(view, projection, pose);
            synchronized (this) {
                // Created on the first update even when locked, so getCurrentMetaData is non-null
                // from then on.
                if (currentMetaData == null) {
                    currentMetaData = new ARMetaData(view, projection, pose);
                }
                if (!frameLocked) {
                    currentFrame = frame;
                    currentMetaData.update(view, projection, pose);
                }
            }

            reportTracking(camera.getTrackingState(), camera.getTrackingFailureReason());
            Collection<Anchor> anchors = frame.getUpdatedAnchors();
            ARCameraDelegate delegate = this.delegate;
            if (delegate != null && !anchors.isEmpty()) {
                delegate.onAnchorsUpdated(this, anchors);
            }

            // FROZEN skips the image entirely, while FREEZING goes on to capture it.
            if (frozenState != FrozenState.FROZEN) {
                handOnImage(frame, frameMetaData);
            }
        } catch (Exception e) {
            Timber.w(e, "AR frame update failed");
        }
        // Reached after a failed update too, so the loop keeps running for as long as open is
        // true.
        scheduleFrameUpdate();
    }

    private void reportTracking(TrackingState state, TrackingFailureReason reason) {
        if (state == trackingState && reason == trackingFailureReason) {
            return;
        }
        trackingState = state;
        trackingFailureReason = reason;
        ARCameraDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onCameraStatusChanged(this, state, reason);
        }
    }

    private void handOnImage(Frame frame, ARMetaData frameMetaData) {
        // Reads rotation once so the ring write and the frozen-image callback use the same value,
        // even if setCurrentRotation changes it meanwhile.
        int degrees = rotation;
        // try-with-resources closes the camera image on every path, including after the capture.
        try (Image image = frame.acquireCameraImage()) {
            if (frozenState == FrozenState.NOT_FROZEN) {
                BufferManager.getInstance().writeYUV420ImageToLocalRing(image, frameMetaData, degrees == 0, degrees != 0);
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // NV21 takes width*height*3/2 bytes: 460800 for 640x480.
            ByteBuffer nv21 = ByteBuffer.allocate(width * height * 3 / 2);
            BitmapUtils.getInstance().copyImageToBuffer(image, nv21);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            new YuvImage(nv21.array(), ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 90, jpeg);
            // Set on the camera thread before posting, so later frames already skip handOnImage
            // while the callbacks run.
            frozenState = FrozenState.FROZEN;
            mainHandler.post(() -> {
                callback.onCameraFreezeStateChanged(FrozenState.FROZEN);
                callback.onFrozenImageCaptured(jpeg.toByteArray(), degrees, frameMetaData);
            });
        } catch (NotYetAvailableException e) {
            Timber.v("No camera image yet");
        }
    }

    private void createGlContext() {
        // Returns early when a context already exists, so reopening after releaseCamera reuses the
        // same context and camera texture.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            return;
        }
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, configCount, 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // A 1x1 pbuffer is enough because nothing is drawn; it only lets the context be made
        // current on this thread.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        int[] texture = new int[1];
        GLES30.glGenTextures(1, texture, 0);
        // ARCore writes camera frames into an external OES texture, so the name is bound to that
        // target before it goes to the session.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        session.setCameraTextureName(texture[0]);
    }

    private void destroyGlContext() {
        // Returns early when no context exists, so a tearDown without an opened camera does
        // nothing here.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglTerminate(eglDisplay);
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
