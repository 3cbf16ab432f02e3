/*
 * Runs one legacy android.hardware.Camera for a call: public methods, called from any thread, only
 * queue messages on this Handler's looper, and handleMessage does the open, release, preview and
 * freeze work there. Results and state changes go back through the callback, posted on the second
 * handler passed to the constructor. openState moves OPENING → OPEN → RELEASING → CLOSED and
 * decides which requests are queued. Preview frames come back through onPreviewFrame into three
 * reused NV21 buffers, and their size is checked against the HLCameraParameters built when the
 * camera opened.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.torvator.camera.CallProfile;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;
import com.torvator.camera.HLCameraSetup;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import timber.log.Timber;

@SuppressWarnings("deprecation")
public class HLCamera extends Handler implements HLCameraInterface, Camera.PreviewCallback {

    /**
     * Id requested by the last openCamera call; openCamera updates it before the camera is
     * actually opened, and it picks the icons and the rotation math.
     */
    private int cameraId;
    private Camera camera;
    private HLCameraCallback callback;
    private Handler handler;
    private final int numberOfCameras = Camera.getNumberOfCameras();
    /**
     * Number of preview buffers queued per preview start; onPreviewFrame hands each back after use
     * so they keep cycling.
     */
    private static final int bufferCount = 3;
    private CallProfile callProfile;
    private FrozenState frozenState = FrozenState.NOT_FROZEN;
    private int rotation;
    /**
     * Changed synchronously by markReleasing and on the looper by openCameraWithId and
     * releaseCameraInternal; the public methods read it to decide what to queue.
     */
    private CameraOpenState openState = CameraOpenState.CLOSED;
    private HLCameraParameters cameraParameters;
    private SurfaceTexture surfaceTexture;

    public HLCamera(HLCameraCallback callback, Looper looper, Handler handler) {
        super(looper);
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void freeze() {
        // Freezing is queued only while a camera is open or opening; in any other state the call
        // does nothing.
        switch (openState){
            case OPEN:
            case OPENING:
                sendMessage(obtainMessage(CameraMessage.FREEZE.ordinal()));
                break;
        }
    }

    @Override
    public int getNumberOfCameras() {
        return numberOfCameras;
    }

    @Override
    public int getOpenCameraId() {
        return cameraId;
    }

    @Override
    public int getOnIcon() {
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_front_on);
        }
        return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_on);
    }

    @Override
    public int getOffIcon() {
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_front_off);
        }
        return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_off);
    }

    @Override
    public void handleMessage(Message msg) {
        // Message codes are CameraMessage ordinals, so msg.what must come from obtainMessage calls
        // in this class; OPEN_CAMERA carries the camera id in arg1.
        switch (CameraMessage.values()[msg.what]) {
            case OPEN_CAMERA:
                Timber.d("OPEN_CAMERA");
                openCameraWithId(msg.arg1);
                break;
            case RELEASE_CAMERA:
                Timber.d("RELEASE_CAMERA");
                releaseCameraInternal();
                break;
            case START_PREVIEW:
                Timber.d("START_PREVIEW");
                startPreviewInternal();
                break;
            case STOP_PREVIEW:
                Timber.d("STOP_PREVIEW");
                stopPreviewInternal();
                break;
            case FREEZE:
                Timber.d("FREEZE");
                takeFrozenPicture();
                break;
        }
    }

    @Override
    public boolean isCameraOpen() {
        return openState == CameraOpenState.OPEN || openState == CameraOpenState.OPENING;
    }

    @Override
    public boolean isTorched() {
        return cameraParameters != null && cameraParameters.isTorch();
    }

    @Override
    public FrozenState getFrozenState() {
        return frozenState;
    }

    private synchronized void setCameraId(int cameraId) {
        if (numberOfCameras > 1) {
            this.cameraId = cameraId;
        } else {
            this.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    @Override
    public boolean setTorch(boolean torchOn) {
        // Returns false without queueing anything if the camera has no torch mode or is not open;
        // true means the change was queued, not that it was applied.
        if (cameraParameters == null || !cameraParameters.isCameraHasTorch() || !isCameraOpen()) {
            return false;
        }
        if (torchOn) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the looper because a queued release may have cleared camera
                    // before this runs.
                    if (camera != null) {
                        cameraParameters.changeFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(cameraParameters.getParameters());
                    }
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        cameraParameters.changeFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParameters.getParameters());
                    }
                }
            });
            // Re-apply the parameters shortly after turning the torch off.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        camera.setParameters(cameraParameters.getParameters());
                    }
                }
            }, 100);
        }
        return true;
    }

    @Override
    public synchronized void openCamera(HLCameraSetup requestedSettings) {
        // Compared before cameraId is overwritten, so a swap is seen as a change even when the
        // local camera is off and nothing is queued.
        boolean cameraWasChanged = cameraId != requestedSettings.getCameraId();
        cameraId = requestedSettings.getCameraId();
        if (!HLGssVideoManager.getInstance().isLocalCameraOn()) {
            return;
        }
        Timber.d("openCamera");
        Message message = obtainMessage(CameraMessage.OPEN_CAMERA.ordinal(), requestedSettings.getCameraId(), -1);
        switch (openState) {
            case OPENING:
            case OPEN:
                // Same id and a profile with the same string form keep the current camera, though
                // START_PREVIEW is still queued below.
                if (!cameraWasChanged
                        && callProfile != null
                        && TextUtils.equals(callProfile.toString(), String.valueOf(requestedSettings.getCallProfile()))) {
                    break;
                }
                // Pending releases are dropped and one release is queued before the open, so the
                // old camera is freed just before the new one opens, in queue order.
                removeMessages(CameraMessage.RELEASE_CAMERA.ordinal());
                callProfile = requestedSettings.getCallProfile();
                sendMessage(obtainMessage(CameraMessage.RELEASE_CAMERA.ordinal()));
                sendMessage(message);
                break;
            case RELEASING:
            case CLOSED:
                callProfile = requestedSettings.getCallProfile();
                sendMessage(message);
                break;
        }
        // Preview start is queued after the open message, so it runs once the camera exists; if
        // the open fails, startPreviewInternal finds camera null and returns.
        if (HLGssVideoManager.getInstance().isLocalCameraOn()) {
            sendMessage(obtainMessage(CameraMessage.START_PREVIEW.ordinal()));
        }
    }

    @Override
    public synchronized void releaseCamera() {
        Timber.d("releaseCamera: \nisCameraOpen: %s \ncameraId: %d", openState, cameraId);
        if (openState != CameraOpenState.CLOSED) {
            // Sets RELEASING right away, so later isCameraOpen calls return false before the
            // looper has freed the camera.
            markReleasing();
            sendMessage(obtainMessage(CameraMessage.RELEASE_CAMERA.ordinal()));
        }
    }

    @Override
    public void startPreview() {
        Timber.d("startPreview");
        switch (openState) {
            case OPEN:
            case OPENING:
                sendMessage(obtainMessage(CameraMessage.START_PREVIEW.ordinal()));
                break;
        }
    }

    @Override
    public void swapCamera(HLCameraSetup requestedSettings) {
        // OPENING and RELEASING are skipped, so a swap is ignored while a transition is in
        // progress.
        switch (openState) {
            case CLOSED:
            case OPEN:
                // Back goes to front only when there is more than one camera; from front, or with
                // one camera, the target is back, and if that is already the current id nothing
                // happens.
                int nextCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                if (this.numberOfCameras > 1 && this.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    nextCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                }
                if (nextCameraId != cameraId) {
                    requestedSettings.setCameraId(nextCameraId);
                    openCamera(requestedSettings);
                }
        }
    }

    /**
     * Runs as the JPEG callback of takePicture: the picture stops the preview, so the frame
     * callback is detached and preview restarted before the image is handed to the callback
     * handler.
     */
    private void onFrozenPictureTaken(final byte[] data, Camera camera) {
        setFrozenState(FrozenState.FROZEN);

        camera.setPreviewCallbackWithBuffer(null);
        camera.startPreview();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both callbacks run on the callback handler, after frozenState is already FROZEN.
                callback.onCameraFreezeStateChanged(getFrozenState());
                callback.onFrozenImageCaptured(data, rotation, null);
            }
        });

    }

    private void takeFrozenPicture() {
        setFrozenState(FrozenState.FREEZING);
        try {
            // Only the shutter and JPEG callbacks are set; the raw and postview callbacks are
            // null.
            camera.takePicture(HLCamera::onShutter, null, null, this::onFrozenPictureTaken);
        } catch (Exception e) {
            Timber.e("Error while freezing: %s", e.getMessage());
            // Returns to NOT_FROZEN when the picture call throws, so the listener is told the
            // freeze did not happen.
            if (frozenState.equals(FrozenState.FREEZING)) {
                setFrozenState(FrozenState.NOT_FROZEN);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCameraFreezeStateChanged(getFrozenState());
                }
            });
        }
    }

    private void setFrozenState(FrozenState frozenState) {
        this.frozenState = frozenState;
    }

    private static void onShutter() {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames from a camera that is no longer the current one are dropped, and their buffer is
        // not returned to it.
        if(camera != this.camera) {
            Timber.w("Cameras are out of sync. Skip these images because the orientation might be off.");
            return;
        }
        try {
            try {
                // NV21 uses 12 bits per pixel, so a 640x480 preview gives 640*480*3/2 = 460800
                // bytes; other lengths are skipped.
                if (data.length != (cameraParameters.getCaptureWidth() * cameraParameters.getCaptureHeight() * 3 / 2)) {
                    Timber.v("Wrong data length: %s", data.length);
                    return;
                }
                this.callback.onFrameCaptured(data, cameraParameters.getCaptureWidth(), cameraParameters.getCaptureHeight(),
                        rotation, cameraId);
            } catch (Exception e) {
                Timber.e(e, "Exception: %s", e.getMessage());
            }
        } finally {
            // Always returns the buffer to the camera, even when the frame was skipped or the
            // callback threw; if it were not returned, the camera would run out of buffers and
            // stop sending frames.
            camera.addCallbackBuffer(data);
        }
    }

    /**
     * Runs on the looper; callProfile must already be set by openCamera, because
     * HLCameraParameters reads its capture width, height and FPS.
     */
    private synchronized void openCameraWithId(int cameraId) {
        openState = CameraOpenState.OPENING;
        Timber.d("_openCamera: cameraId = %s", cameraId);
        try {
            this.camera = Camera.open(cameraId);
            cameraParameters = new HLCameraParameters(this.camera.getParameters(), callProfile);
            try {
                // A rejected parameter set is only logged; the camera stays open with its default
                // settings.
                camera.setParameters(cameraParameters.getParameters());
            } catch (RuntimeException e) {
                Timber.e(e, "Error setting parameters");
                e.printStackTrace();
            }
        } catch (Exception e) {
            Timber.e(e, "andrsdk-105 error opening camera");
            this.camera = null;
            // Any failure to open resets the state to CLOSED and reports the id to the callback
            // directly on this looper, not through the callback handler.
            openState = CameraOpenState.CLOSED;
            callback.onCameraOpenError(cameraId);
            return;
        }
        try {
            // Gives the camera a preview target; this class does not read the texture anywhere
            // else, so preview data reaches the app only through onPreviewFrame.
            surfaceTexture = new SurfaceTexture(42);
            camera.setPreviewTexture(surfaceTexture);
        } catch (Exception e) {
            Timber.e(e, "Error creating surface texture");
            e.printStackTrace();
        }
        try {
            openState = CameraOpenState.OPEN;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCameraOpened(cameraId);
                }
            });
        } catch (Exception e) {
            Timber.e(e, "andrsdk-105 error opening camera");
            this.camera = null;
            callback.onCameraOpenError(cameraId);
        }
    }

    private synchronized void releaseCameraInternal() {
        // Also runs when the state is already CLOSED, so every RELEASE_CAMERA message ends in
        // CLOSED and one onCameraReleased callback.
        Timber.d("_releaseCamera: \nisCameraOpen: " + openState + " \ncameraId: " + cameraId);
        if (openState != CameraOpenState.CLOSED) {
            openState = CameraOpenState.RELEASING;
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
        openState = CameraOpenState.CLOSED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCameraReleased();
            }
        });
    }

    /**
     * Only detaches the frame callback; the preview itself keeps running until the camera is
     * released.
     */
    private void stopPreviewInternal() {
        if (openState != CameraOpenState.CLOSED) {
            if (camera != null) {
                camera.setPreviewCallbackWithBuffer(null);
            }
        }
    }

    private void startPreviewInternal() {
        Timber.d("_startPreview");
        Timber.v("startCapture");
        if (camera == null) {
            return;
        }
        // Buffers are queued before the callback is attached, so the first frames have somewhere
        // to go.
        addCallbackBuffers();

        camera.setPreviewCallbackWithBuffer(this);
        try {
            camera.startPreview();
        } catch (Exception e) {
            Timber.e("Error starting preview: %s", e.getMessage());
        }
        // Freeze state is reset even if startPreview threw, so the only sign of that failure is
        // the log.
        setFrozenState(FrozenState.NOT_FROZEN);
    }

    @Override
    public synchronized int setCurrentRotation(int rotation) {
        this.rotation = computeDisplayRotation(rotation);
        return this.rotation;
    }

    /**
     * Turns a Surface.ROTATION_* constant into degrees and combines it with the sensor
     * orientation; unknown values count as 0.
     */
    private int computeDisplayRotation(int degrees) {
        switch (degrees) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        int cameraDegree = getCameraOrientation();
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera mirrors the result: sensor 270 at ROTATION_90 gives (270+90)%360 = 0,
            // and (360-0)%360 = 0.
            return (360 - (cameraDegree + degrees) % 360) % 360;
        } else {
            // Back camera: sensor 90 at ROTATION_0 gives 90, and at ROTATION_90 gives 0.
            return (cameraDegree - degrees + 360) % 360;
        }
    }

    private void addCallbackBuffers() {
        if (camera == null || cameraParameters == null) {
            Timber.w("No camera to add callback buffers to.");
            return;
        }
        PixelFormat pixelFormat = new PixelFormat();
        int pixelFormatType = ImageFormat.NV21;
        PixelFormat.getPixelFormatInfo(pixelFormatType, pixelFormat);
        // NV21 reports 12 bits per pixel, so each buffer is width*height*12/8 bytes; that matches
        // the length onPreviewFrame expects.
        int bufSize = cameraParameters.getCaptureWidth() * cameraParameters.getCaptureHeight() * pixelFormat.bitsPerPixel / 8;
        for (int i = 0; i < bufferCount; ++i) {
            byte[] cameraBuffer = new byte[bufSize];
            camera.addCallbackBuffer(cameraBuffer);
        }
    }

    private int getCameraOrientation() {
        // If getCameraInfo throws, the returned orientation is that of a new, unfilled CameraInfo.
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (Exception e) {
            Timber.e(e, "andrsdk-105 error getting rotation with cameraId %s", cameraId);
        }
        return info.orientation;
    }

    public enum CameraOpenState {
        OPENING,
        OPEN,
        RELEASING,
        CLOSED
    }

    /**
     * Queues STOP_PREVIEW only when a camera is open or opening, so the frame callback is removed
     * before the RELEASE_CAMERA queued right after it.
     */
    private void markReleasing() {
        switch (openState) {
            case OPENING:
            case OPEN:
                sendMessage(obtainMessage(CameraMessage.STOP_PREVIEW.ordinal()));
                break;
        }
        openState = CameraOpenState.RELEASING;
    }
}
