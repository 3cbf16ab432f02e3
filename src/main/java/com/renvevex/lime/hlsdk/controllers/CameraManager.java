/*
 * Chooses and drives the camera that feeds the in-call video stream. The choices are a standard
 * camera (hlCamera), an ARCore-backed camera, and an external camera that exists only when the
 * manufacturer string contains "zebra". Most state is built in onActivityCreated (camera thread,
 * display, orientation listener, hlCamera, cameraSetup), so later callbacks assume it has already
 * run. Role changes, call-profile changes, swaps and external connect/disconnect events call the
 * switch methods, which release open cameras, point activeCamera and cameraSetup at the target and
 * call openActiveCamera. Captured frames go to BufferManager's ring, and the BackgroundChecker
 * also sees them while its state is CHECKING. Frozen stills are either written to the ring or
 * uploaded, depending on the schema.
 */
package com.renvevex.lime.hlsdk.controllers;

import static com.renvevex.lime.hlsdk.controllers.BackgroundChecker.BackgroundCheckState.BAD_BACKGROUND;
import static com.renvevex.lime.hlsdk.controllers.BackgroundChecker.BackgroundCheckState.CHECKING;
import static com.renvevex.lime.hlsdk.controllers.BackgroundChecker.BackgroundCheckState.NOT_CHECKING;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.google.ar.core.ArCoreApk;
import com.torvator.camera.CallProfile;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;
import com.torvator.camera.HLCameraSetup;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.state.PhotoModes;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;
import com.renvevex.lime.hlsdk.models.renderer.camera.HLCamera;
import com.renvevex.lime.hlsdk.models.renderer.events.CallProfileChanged;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.zebracamera.HLZebraCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Lifecycle callbacks act only on InCallActivity instances; camera, background-check and controls
 * callbacks all work through the shared activeCamera and cameraSetup pair.
 */
@SuppressWarnings({"deprecation", "UnnecessaryInterfaceModifier"})
public class CameraManager implements Application.ActivityLifecycleCallbacks, HLCameraCallback, BackgroundCheckCallback, CameraControls {
    // Camera ids reported by the AR and Zebra cameras
    private static final int AR_CAMERA_ID = 101;
    // Compared against open camera ids in swapCamera, openActiveCamera and the external
    // connect/disconnect callbacks to recognise the zebra camera.
    private static final int ZEBRA_CAMERA_ID = 102;

    // Replaced on create, resume, pause and save-instance callbacks, so it refers to the most
    // recent InCallActivity.
    private InCallActivity activity;
    private HLGssVideoManager videoManager;

    // Holds the requested camera id and call profile that openCamera and swapCamera receive;
    // onCameraOpened overwrites the id with the one that actually opened.
    private HLCameraSetup cameraSetup;
    // Target of torch, freeze, rotation and open/release calls; it is one of hlCamera, arCamera or
    // zebraCamera.
    private HLCameraInterface activeCamera;
    // Runs on cameraThread's looper and is the camera that switchCamera always reopens.
    private HLCamera hlCamera;

    // Its state decides whether frames are analysed and lets openActiveCamera open a camera while
    // the local camera is off.
    private BackgroundChecker cameraCheckManager;
    // Non-null only when the manufacturer check in the constructor passes.
    private HLZebraCamera zebraCamera;

    // Started in onActivityCreated and quit in onActivityDestroyed; its looper backs both hlCamera
    // and arCamera.
    private HandlerThread cameraThread;
    // Created with no looper argument, so it posts to the thread that constructs this manager;
    // used for ARCore re-checks and handed to the cameras.
    private final Handler mainHandler = new Handler();
    // Set by startChecking; -1 matches no camera id, so the first camera a helper opens always
    // starts a background check.
    private int lastOpenCameraId = -1;

    // Arcore Fields
    private OrientationEventListener orientationListener;
    private Display display;
    private ARCamera arCamera;
    // True only once ARCore is installed; setArCapable mirrors it into the video manager.
    private boolean arCapable = false;
    // Device supports ARCore even if it is not yet installed; paired with arCapable false, it
    // makes each resume retry the install.
    private boolean arCoreSupported = false;
    // Negated into requestInstall's second argument, so only the first request is marked as
    // user-requested.
    private boolean arInstallRequested = false;
    // Last display rotation pushed to the camera; the orientation listener compares against it.
    private int rotation = Surface.ROTATION_0;

    //region Initialisation
    /****************************************************************************************************************
     ------------------------------------------------ Initialisation -----------------------------------------------
     ****************************************************************************************************************/
    public CameraManager(@NonNull InCallActivity activity) {

        this.activity = activity;
        videoManager = HLGssVideoManager.getInstance();
        // The checker gets this as its callback, so onResult and markNotChecking arrive here.
        cameraCheckManager = new BackgroundChecker(this);

        // On other devices zebraCamera stays null and the null-guarded zebra branches are skipped.
        if (zebraCamera == null && Build.MANUFACTURER.toLowerCase().contains("zebra"))
            this.zebraCamera = new HLZebraCamera(activity, this);
    }

    // Orientation events arrive continuously, but applyRotation runs only when the display
    // rotation differs from the stored one, e.g. once when a portrait device turns to landscape.
    private OrientationEventListener createOrientationListener(final Context context) {
        return new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (rotation != display.getRotation()) {
                    Timber.d("onOrientationChanged orientation: " + orientation + " display: " + display.getRotation());
                    applyRotation();
                }
            }
        };
    }
    //endregion

    //region Telestration
    /****************************************************************************************************************
     ---------------------------------------------------- Telestration ---------------------------------------------
     ****************************************************************************************************************/
    private Object applyArMetaData(Object metaData, Object result) throws Exception {
        // Used as a callback on the frozen-image upload; it pushes the AR metadata, then returns
        // the upload result unchanged so later callbacks in the chain still receive it.
        videoManager.updatePhotoArMetaData((ARMetaData) metaData);
        return result;
    }
    //endregion

    //region Starts and Swaps
    /****************************************************************************************************************
     ------------------------------------------------ Swaps and starts ---------------------------------------------
     ****************************************************************************************************************/

    private void switchCamera(int cameraId) {
        // Only the two facing ids update the reported camera type; any other id leaves the
        // previous type in place.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            videoManager.setCameraType(CameraType.FRONT);
        } else if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            videoManager.setCameraType(CameraType.BACK);
        }
        if (zebraCamera != null && zebraCamera.isCameraOpen())
            zebraCamera.releaseCamera();
        if (arCamera != null && arCamera.isCameraOpen())
            arCamera.releaseCamera();
        // hlCamera is released even if it is already the active one, so openActiveCamera reopens
        // it with the new id; hlCamera must already exist from onActivityCreated.
        if (hlCamera.isCameraOpen())
            hlCamera.releaseCamera();
        activeCamera = hlCamera;
        cameraSetup.setCameraId(cameraId);
        // The open can still be skipped by openActiveCamera's gate, leaving every camera released.
        openActiveCamera();
    }

    // Only activity results carrying this request code reach the zebra camera.
    private static final int ACTIVITY_RESULT_REQUEST_CODE = 1984;

    @Override
    public void onActivityResult(Activity activity, final int requestCode, final int resultCode, Intent data) {
        // Media projection is set up only when a zebra camera exists, the code matches and the
        // result is RESULT_OK; anything else is ignored.
        if (zebraCamera != null && requestCode == ACTIVITY_RESULT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                zebraCamera.setupMediaProjection(activity, resultCode, data);
            }
        }
    }

    // Keeps the local flag and the video manager's copy in step.
    private void setArCapable(boolean capable) {
        this.arCapable = capable;
        videoManager.updateIsArCapable(capable);
    }

    // Runs at most once per AR camera; it needs cameraThread and display from onActivityCreated.
    // An unsupported AR camera is torn down, and the telestration model is cleared, so
    // canUseArCamera stays false.
    private void initArCamera() {
        if (arCamera != null)
            return;

        arCamera = new ARCamera(this, new Handler(cameraThread.getLooper()), mainHandler);
        arCamera.setup(activity);

        if (!arCamera.isSupported()) {
            arCamera.tearDown();
            arCamera = null;
            TelestrationManager.getInstance().getTelestrationModel().setARCamera(null);
        } else {
            // Seeds the current display rotation before the camera is used, since the orientation
            // listener reports only later changes.
            arCamera.setCurrentRotation(display.getRotation());
            TelestrationManager.getInstance().getTelestrationModel().setARCamera(arCamera);
            arCamera.setDelegate(HLGssVideoManager.getInstance());
        }
    }


    private void startChecking() {
        // Recording the id first stops onCameraOpened from restarting the check when the same
        // camera reopens.
        lastOpenCameraId = activeCamera.getOpenCameraId();
        if (cameraCheckManager.getBackgroundState() != CHECKING) {
            cameraCheckManager.setBackgroundState(CHECKING);
        }
    }
    //endregion

    //region Camera Logic
    /****************************************************************************************************************
     --------------------------------------------------- Camera Logic ----------------------------------------------
     ****************************************************************************************************************/
    private boolean canUseArCamera() {
        // All three must hold: not face-to-face, ARCore installed, and an AR camera that passed
        // its support check.
        return videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE && arCapable && arCamera != null;
    }

    private boolean isZebraUsable() {
        // A zebra camera object alone is not enough; it must also report a connection.
        return videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE && zebraCamera != null && zebraCamera.isConnected();
    }
    //endregion

    //region Arcore Initialisation
    /*********************************************************************************************************************
     ------------------------------------------------ Arcore Initialisation ---------------------------------------------
     *********************************************************************************************************************/
    private void checkArCoreAvailability() {
        // ARCore is considered only when on-field telestration is enabled and the call profile's
        // ordinal is at least that of HDD; otherwise the AR flags keep their defaults.
        if (videoManager.isTelestrationOnFieldEnabled() &&
                HLGssVideoManager.getInstance().getCurrentCallProfile().getOrdinal() >= CallProfile.HDD.getOrdinal()) {
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(activity);

            // A transient result schedules a re-check 200 ms later; meanwhile the switch below
            // takes its default branch and marks AR as not capable until the retry settles.
            if (availability.isTransient())
                mainHandler.postDelayed(this::checkArCoreAvailability, 200);

            switch (availability) {
                case SUPPORTED_INSTALLED:
                    arCoreSupported = true;
                    setArCapable(true);
                    initArCamera();
                    break;
                // ARCore is usable on this device but missing or outdated, so capability stays
                // false until requestArCoreInstall reports INSTALLED.
                case SUPPORTED_NOT_INSTALLED:
                case SUPPORTED_APK_TOO_OLD:
                    arCoreSupported = true;
                    setArCapable(false);
                    requestArCoreInstall();
                    break;
                default:
                    arCoreSupported = false;
                    setArCapable(false);
                    break;
            }
        }
    }

    private void stopCamera() {
        // Clearing CHECKING first means openActiveCamera's gate no longer opens the camera for a
        // background check; the camera is then released and outgoing video disabled.
        if (cameraCheckManager.getBackgroundState() == CHECKING) {
            cameraCheckManager.setBackgroundState(NOT_CHECKING);
        }
        activeCamera.releaseCamera();
        videoManager.disableVideo();
    }

    private void requestArCoreInstall() {
        try {
            // INSTALL_REQUESTED only sets the flag; INSTALLED enables AR and builds the camera.
            // Other results change nothing, and exceptions are logged and swallowed, leaving
            // arCapable false.
            switch (ArCoreApk.getInstance().requestInstall(activity, !arInstallRequested)) {
                case INSTALL_REQUESTED:
                    arInstallRequested = true;
                    break;
                case INSTALLED:
                    setArCapable(true);
                    initArCamera();
                    Timber.d("andr-1715 arcore installed");
                    break;
            }
        } catch (Exception ex) {
            Timber.e(ex, "error requesting ARCore install");
        }
    }
    //endregion

    //region Camera rotation
    /*********************************************************************************************************************
     ------------------------------------------------------ Camera rotation --------------------------------------------
     *********************************************************************************************************************/
    private void applyRotation() {
        // The field stores the display rotation, and the local declared next holds the camera's
        // returned value, which is what the stream layout receives.
        rotation = display.getRotation();
        int rotation = activeCamera.setCurrentRotation(this.rotation);
        Timber.d("rotation: " + rotation);

        // Without a stream service only the camera is rotated.
        if (videoManager.getVideoStreamService() != null)
            videoManager.getVideoStreamService().setLayout(rotation);
    }
    //endregion

    //region Camera Switches
    /*********************************************************************************************************************
     ------------------------------------------------------ Camera Switches --------------------------------------------
     *********************************************************************************************************************/
    private void switchToArCamera() {
        // Callers reach this only after canUseArCamera or an arCamera null check.
        if (arCamera == null)
            throw new IllegalStateException("Trying to switch to AR Camera, but it is null");
        videoManager.setCameraType(CameraType.AR_CORE);
        if (hlCamera != null && hlCamera.isCameraOpen())
            hlCamera.releaseCamera();

        if (zebraCamera != null && zebraCamera.isCameraOpen())
            zebraCamera.releaseCamera();

        // If the AR camera is already open, nothing else changes: activeCamera and cameraSetup
        // keep their current values, and only the camera type and the releases above take effect.
        if (arCamera.isCameraOpen())
            return;

        // The AR camera's own id (AR_CAMERA_ID per the field comment) goes into the setup, so
        // openActiveCamera reports AR_CORE.
        cameraSetup.setCameraId(arCamera.getOpenCameraId());
        activeCamera = arCamera;

        openActiveCamera();
    }

    // Unlike the AR switch, there is no early return for an already open camera; openActiveCamera
    // is always attempted.
    private void switchToZebraCamera() {
        if (zebraCamera == null)
            throw new IllegalArgumentException("null Zebra Camera");

        videoManager.setCameraType(CameraType.ZEBRA);
        if (hlCamera != null && hlCamera.isCameraOpen())
            hlCamera.releaseCamera();

        if (arCamera != null && arCamera.isCameraOpen())
            arCamera.releaseCamera();

        cameraSetup.setCameraId(zebraCamera.getOpenCameraId());
        activeCamera = zebraCamera;

        openActiveCamera();
    }

    //endregion

    //region BACKGROUND CHECKER
    /*********************************************************************************************************************
     --------------------------------------------------- BACKGROUND CHECKER --------------------------------------------
     *********************************************************************************************************************/
    @Override
    public void markNotChecking() {
        cameraCheckManager.setBackgroundState(NOT_CHECKING);
    }

    @Override
    public void onPhotoModeChanged(PhotoModes newMode) {
        // For receivers, the active camera is released on any mode change, except when the AR
        // camera enters freeze mode. For example, ARCamera with PHOTO_MODE_FREEZE stays open,
        // while HLCamera with the same mode is released.
        if (videoManager.getLocalRoleType() == RoleType.RECEIVER) {
            if (!(this.getActiveCamera() instanceof ARCamera) || newMode != PhotoModes.PHOTO_MODE_FREEZE) {
                this.getActiveCamera().releaseCamera();
            }
        }
    }
    //endregion

    //region HLCAMERA Callback
    /*********************************************************************************************************************
     ------------------------------------------------------ HLCAMERA Callbacks -----------------------------------------
     *********************************************************************************************************************/

    // region General camera Lifecycle

    @Override
    public void onCameraOpened(int cameraId) {
        Timber.d("andrsdk-97 onCameraOpened: %s", cameraId);
        // Without a stream service nothing below runs, so cameraSetup keeps its previous id and
        // the activity is not notified.
        if (videoManager.getVideoStreamService() == null)
            return;

        // A helper whose newly opened camera differs from the one recorded at the last check gets
        // a fresh background check.
        if (videoManager.getLocalRoleType() == RoleType.HELPER && cameraId != lastOpenCameraId) {
            startChecking();
        }
        applyRotation();
        if (isCameraOn())
            videoManager.enableVideo();
        // Syncs the setup with the id that actually opened, e.g. AR_CAMERA_ID after an AR switch,
        // so swapCamera and switchToDefaultCamera see the real source.
        cameraSetup.setCameraId(cameraId);
        HLGssVideoManager.getInstance().updateVideoBufferRing();
        activity.onCameraChanged(activeCamera);
    }

    @Override
    public void onCameraFreezeStateChanged(FrozenState newState) {
        if (videoManager.getVideoStreamService() == null) {
            return;
        }

        // Only receivers react, and only to NOT_FROZEN while the video manager still reports a
        // freeze; the activity is then told to show the frozen state.
        if (videoManager.getLocalRoleType().equals(RoleType.RECEIVER)) {
            switch (newState) {
                case NOT_FROZEN:
                    if (videoManager.isFrozen()) {
                        activity.setFrozenState(true);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCameraReleased() {
    }

    // Open errors trigger no fallback; the active camera stays as it is.
    @Override
    public void onCameraOpenError(int errorCode) {

    }

    //endregion

    //region External Camera Lifecycle
    @Override
    public void onExternalCameraDisconnected(int cameraId) {
        // Losing the zebra camera falls back to the back camera, except in face-to-face calls.
        if (cameraId == ZEBRA_CAMERA_ID && videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE)
            switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Override
    public void onExternalCameraConnected(int cameraId) {
        // No null check on zebraCamera here; the zebra id only arrives from the zebra camera
        // itself.
        if (cameraId == ZEBRA_CAMERA_ID && videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE)
            switchToZebraCamera();
    }

    //endregion

    //region Frame and Frozen Image Callbacks
    /********************
     --------------------------- Frame and Frozen Image Callbacks ----------
     ********************/

    @Override
    public void onFrameCaptured(byte[] data, int width, int height, int yuvFormat, int cameraId) {
        // Every frame goes to the ring in all three states; only during CHECKING is it also given
        // to the checker, always labelled NV21 whatever yuvFormat says.
        switch (cameraCheckManager.getBackgroundState()) {
            case CHECKING:
                cameraCheckManager.processFrame(data, width, height, ImageFormat.NV21);
                BufferManager.getInstance().writeNV21ToRing(data, width, height, yuvFormat, cameraId);
                break;
            case BAD_BACKGROUND:
            case NOT_CHECKING:
                BufferManager.getInstance().writeNV21ToRing(data, width, height, yuvFormat, cameraId);
                break;
        }
    }

    @Override
    public void onFrozenImageCaptured(byte[] jpgBuffer, int yuvFormat, @Nullable Object metaData) {

        BitmapUtils bitmapUtils = BitmapUtils.getInstance();
        // Below schema 4, the JPEG is decoded, converted to YUV and written to the ring as a
        // normal frame under the active camera's id. A decode failure shows an error and leaves
        // photo mode.
        if (videoManager.getSchema() < 4) {
            Bitmap frozenImage = bitmapUtils.decodeScaledBitmap(jpgBuffer);
            if (frozenImage == null) {
                activity.showToastMessage(R.string.error_saving_image);
                videoManager.exitPhotoMode();
                return;
            }
            byte[] argbFrozenBuffer = bitmapUtils.bitmapToYuv(frozenImage);
            BufferManager.getInstance().writeNV21ToRing(argbFrozenBuffer,
                    frozenImage.getWidth(),
                    frozenImage.getHeight(),
                    yuvFormat,
                    getActiveCamera().getOpenCameraId());
            // The bitmap is no longer needed once its YUV bytes have been produced.
            frozenImage.recycle();

            activity.showInCallToast((CharSequence) activity.getString(R.string.imageFrozenHeader),
                    (CharSequence) activity.getString(R.string.localFrozenImage));
        } else if (videoManager.getSchema() >= 4) {

            try {
                // On this path the yuvFormat argument is treated as rotation degrees and converted
                // to an EXIF orientation value.
                int orientation = BitmapUtils.getInstance().degreesToExifOrientation(yuvFormat);

                // The JPEG is written to a temp file and tagged with that orientation. It is then
                // reloaded through a content URI, so the rotation read back from EXIF yields an
                // upright bitmap for upload.
                File imageFile = bitmapUtils.getTempImageFile(videoManager.getContext());
                Uri uri = activity.createImageUri(imageFile);

                try (FileOutputStream fout = new FileOutputStream(imageFile)) {
                    fout.write(jpgBuffer);
                }

                ExifInterface exif = new ExifInterface(imageFile.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                exif.saveAttributes();

                orientation = bitmapUtils.readExifOrientation(activity.getContentResolver(), uri);
                Bitmap yourSelectedImage = bitmapUtils.loadBitmap(activity, uri);
                Bitmap rotatedBitmap = bitmapUtils.rotateBitmap(yourSelectedImage, orientation);

                Deferred photo = videoManager.uploadResourceForFreeze("Frozen Image", rotatedBitmap);
                // AR metadata is sent only through the upload's Deferred, so it follows the
                // uploaded photo rather than preceding it.
                if (metaData != null && metaData instanceof ARMetaData) {
                    photo.addCallback(result -> applyArMetaData(metaData, result));
                }

            } catch (IOException | NullPointerException | OutOfMemoryError e) {
                // IO failures, null results and out-of-memory during the file and bitmap steps all
                // end photo mode with an error toast.
                e.printStackTrace();
                activity.showToastMessage(R.string.error_saving_image);
                videoManager.exitPhotoMode();
            }
        }

    }

    @Override
    public boolean toggleTorch() {
        // Requests the opposite of the current torch state and returns the camera's answer.
        return getActiveCamera().setTorch(!isTorched());
    }

    @Override
    public void onCameraControlsChanged(boolean isAvailable, boolean isBackgroundCheckerAvailable) {
        // While the checker is available and a check is running, control changes are ignored so
        // the check keeps its camera; otherwise the camera opens or stops to match availability.
        if (!(isBackgroundCheckerAvailable && cameraCheckManager.getBackgroundState().equals(CHECKING))) {
            if (isAvailable) {
                openActiveCamera();
            } else {
                stopCamera();
            }
        }
    }

    @Override
    public void onCallProfileChanged(@NonNull CallProfileChanged callProfileChanged) {
        // The new profile is always stored, but only an open camera is reopened to apply it; a
        // closed one picks it up at its next open.
        cameraSetup.setCallProfile(callProfileChanged.getCallProfile());
        if (activeCamera.isCameraOpen()) {
            openActiveCamera();
        }
    }

    @Override
    public void onRoleChanged(boolean isCameraOn, RoleType role) {
        // Becomes true when a switch method has already attempted the open, so the fallback open
        // at the end runs only for paths that made no switch.
        boolean handled = false;
        switch (videoManager.getLocalRoleType()) {
            // For a helper, a check starts when the camera is on, controls are available, no check
            // is running and the incoming role is not HELPER. The camera then goes to zebra or
            // back when off, or to a facing camera if a non-HLCamera is active.
            case HELPER:
                if (videoManager.isLocalCameraOn()
                        && videoManager.isCameraControlsAvailable()
                        && cameraCheckManager.getBackgroundState() != CHECKING
                        && !RoleType.HELPER.equals(role)) {
                    startChecking();
                }
                if (!isCameraOn) {
                    if (isZebraUsable()) {
                        handled = true;
                        switchToZebraCamera();
                    } else {
                        handled = true;
                        switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                    }
                } else {
                    if (!(activeCamera instanceof HLCamera)) {
                        handled = true;
                        switchToDefaultCamera();
                    }
                }
                break;
            // For a receiver, any check stops. With the camera off, the priority is zebra, then
            // AR, then back. With it on, AR is chosen only if usable and the setup is not on the
            // front camera.
            case RECEIVER:
                cameraCheckManager.setBackgroundState(NOT_CHECKING);
                if (!isCameraOn) {
                    if (isZebraUsable()) {
                        handled = true;
                        switchToZebraCamera();
                    } else {
                        if (canUseArCamera()) {
                            handled = true;
                            switchToArCamera();
                        } else {
                            handled = true;
                            switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                        }
                    }
                } else {
                    if (canUseArCamera() && cameraSetup.getCameraId() != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        handled = true;
                        switchToArCamera();
                    }
                }
                break;
            // Observers make no switch; the back id is preset when the camera is off, video is
            // disabled and the fallback open below still runs.
            case OBSERVER:
                cameraCheckManager.setBackgroundState(NOT_CHECKING);
                if (!isCameraOn)
                    cameraSetup.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
                videoManager.disableVideo();
                break;
            case FACE_TO_FACE:
                cameraCheckManager.setBackgroundState(NOT_CHECKING);
                if (!isCameraOn) {
                    handled = true;
                    // A device reporting one camera uses the back id; with two or more, the front
                    // camera is chosen.
                    switchCamera(Camera.getNumberOfCameras() > 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
                }
        }
        if (!handled)
            openActiveCamera();

        // Rotation is reapplied after every role change, whichever camera ended up active.
        applyRotation();
    }
    //endregion

    //region Open Camera methods
    /******************************************************************************************************************
     * --------------------------------------------------- Open Camera methods --------------------------------------------------
     *******************************************************************************************************************/
    @Override
    public void swapCamera() {
        Timber.d("ZEBRA cameraSwap %s", activeCamera.getOpenCameraId());

        // The current open id picks the next camera. Back goes to zebra, else AR for receivers,
        // else the camera's own swap; front goes to AR or its own swap; zebra goes to front; AR
        // goes to zebra or front.
        switch (activeCamera.getOpenCameraId()) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                if (zebraCamera != null && zebraCamera.isConnected()) {
                    Timber.d("ZEBRA switchToZebraCam");
                    // An analytics event is posted each time a swap selects the zebra camera.
                    EventBus.getDefault().post(new AnalyticsEvent("hd4000_monocle_cam", "selected"));
                    switchToZebraCamera();
                } else {
                    if (arCamera != null && videoManager.getLocalRoleType() == RoleType.RECEIVER) {
                        switchToArCamera();
                    } else {
                        activeCamera.swapCamera(cameraSetup);
                    }
                }
                break;
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                if (arCamera != null && videoManager.getLocalRoleType() == RoleType.RECEIVER) {
                    switchToArCamera();
                } else {
                    activeCamera.swapCamera(cameraSetup);
                }
                break;
            case ZEBRA_CAMERA_ID:
                switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                break;
            case AR_CAMERA_ID:
                if (zebraCamera != null && zebraCamera.isConnected()) {
                    Timber.d("ZEBRA switchToZebraCam");
                    EventBus.getDefault().post(new AnalyticsEvent("hd4000_monocle_cam", "selected"));
                    switchToZebraCamera();
                } else {
                    switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
                break;
            default:
                // An unrecognised id stops everything and falls back to hlCamera's own swap with
                // the current setup.
                stopCamera();
                activeCamera = hlCamera;
                activeCamera.swapCamera(cameraSetup);
        }

        applyRotation();
    }

    @Override
    public void openActiveCamera() {

        Timber.d("andrsdk-97 openActiveCamera %s %s %s",
                videoManager.isCameraControlsAvailable(),
                videoManager.isLocalCameraOn(),
                cameraCheckManager.getBackgroundState().equals(CHECKING));
        // Opening needs available camera controls plus either the local camera being on or a
        // running background check.
        if (videoManager.isCameraControlsAvailable() &&
                (videoManager.isLocalCameraOn()
                        || cameraCheckManager.getBackgroundState().equals(CHECKING))) {
            Timber.d("andrsdk-97 openActiveCamera for real");
            // The reported camera type follows the id of the camera about to open. Ids other than
            // back, front, Zebra and AR map to DEFAULT.
            switch (cameraSetup.getCameraId()) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    videoManager.setCameraType(CameraType.BACK);
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    videoManager.setCameraType(CameraType.FRONT);
                    break;
                case ZEBRA_CAMERA_ID:
                    videoManager.setCameraType(CameraType.ZEBRA);
                    break;
                case AR_CAMERA_ID:
                    videoManager.setCameraType(CameraType.AR_CORE);
                    break;
                default:
                    videoManager.setCameraType(CameraType.DEFAULT);

            }

            // During a background check with the local camera off, the camera opens but video
            // stays disabled.
            activeCamera.openCamera(cameraSetup);
            if (isCameraOn())
                videoManager.enableVideo();
        }
    }

    public void switchToDefaultCamera() {
        // Ids other than front and back (e.g. AR or zebra) reset to back; a facing id is kept as
        // is.
        if (cameraSetup.getCameraId() != Camera.CameraInfo.CAMERA_FACING_BACK && cameraSetup.getCameraId() != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraSetup.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        switchCamera(cameraSetup.getCameraId());
    }
    //endregion

    //region Lifecycle callbacks
    /*********************************************************************************************************************
     --------------------------------------------------- Lifecycle callbacks----------- ---------------------------------
     *********************************************************************************************************************/
    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        if (activity instanceof InCallActivity) {
            this.activity = (InCallActivity) activity;

            // The thread is started before hlCamera and the AR camera take its looper.
            cameraThread = new HandlerThread("hl_camera_thread", Thread.MAX_PRIORITY);
            cameraThread.start();

            // Display is set before checkArCoreAvailability, because initArCamera reads its
            // rotation.
            display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            orientationListener = createOrientationListener(activity);
            orientationListener.enable();

            if (zebraCamera != null)
                zebraCamera.onActivityCreated(activity, savedInstanceState);

            hlCamera = new HLCamera(this, cameraThread.getLooper(), mainHandler);
            // Every new activity starts on the back camera with the current call profile, and
            // hlCamera active.
            cameraSetup = new HLCameraSetup(Camera.CameraInfo.CAMERA_FACING_BACK, videoManager.getCurrentCallProfile());
            activeCamera = hlCamera;

            checkArCoreAvailability();
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Timber.d("ZEBRA onActivityStarted: %s", activity.getLocalClassName());
        // Only the zebra camera has start handling.
        if (activity instanceof InCallActivity) {

            if (zebraCamera != null)
                zebraCamera.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Timber.d("ZEBRA onActivityResumed: %s", activity.getLocalClassName());
        // The orientation listener is re-enabled, and an install is retried when ARCore is
        // supported but not yet installed.
        if (activity instanceof InCallActivity) {
            this.activity = (InCallActivity) activity;
            orientationListener.enable();

            if (!arCapable && arCoreSupported) {
                requestArCoreInstall();
            }

            if (zebraCamera != null)
                zebraCamera.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Timber.d("ZEBRA onActivityPaused: %s", activity.getLocalClassName());
        // Pausing disables the orientation listener, releases the active camera and disables video
        // before the zebra camera is told.
        if (activity instanceof InCallActivity) {
            this.activity = (InCallActivity) activity;
            orientationListener.disable();
            stopCamera();
            if (zebraCamera != null)
                zebraCamera.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Timber.d("ZEBRA onActivityStopped: %s", activity.getLocalClassName());
        if (activity instanceof InCallActivity) {
            // Forwarded to the zebra camera only.
            if (zebraCamera != null)
                zebraCamera.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // Only the activity reference is refreshed.
        if (activity instanceof InCallActivity)
            this.activity = (InCallActivity) activity;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Timber.d("ZEBRA onActivityDestroyed: %s", activity.getLocalClassName());
        if (activity instanceof InCallActivity) {

            // Clearing arCamera lets the next onActivityCreated build a new AR camera on the new
            // thread.
            if (arCamera != null) {
                arCamera.tearDown();
                arCamera = null;
            }

            // quitSafely lets messages already due finish before the thread ends; the next create
            // starts a new thread.
            cameraThread.quitSafely();

            if (zebraCamera != null)
                zebraCamera.onActivityDestroyed(activity);
        }
    }
    //endregion

    //region Getters
    /*********************************************************************************************************************
     --------------------------------------------------------------- Getters ---------------------------------------------
     *********************************************************************************************************************/

    public boolean canToggleFreeze(boolean freeze) {
        // Freezing is allowed only from NOT_FROZEN, and unfreezing from any other state. For
        // example, freeze=true while NOT_FROZEN returns true, and freeze=false in the same state
        // returns false.
        return (freeze && getActiveCamera().getFrozenState().equals(FrozenState.NOT_FROZEN)) ||
                (!freeze && !getActiveCamera().getFrozenState().equals(FrozenState.NOT_FROZEN));
    }

    public HLCameraInterface getActiveCamera() {
        return activeCamera;
    }

    @Override
    public FrozenState getFrozenState() {
        return getActiveCamera().getFrozenState();
    }

    @Override
    public boolean isCameraOn() {
        return videoManager.isLocalCameraOn();
    }

    @Override
    public boolean isThisCameraActive(HLCameraInterface hlci) {
        // Uses equals, so the result depends on the camera's equals implementation.
        return hlci.equals(activeCamera);
    }

    @Override
    public boolean isTorched() {
        return getActiveCamera().isTorched();
    }

    @Override
    public void onCameraFreezeClicked(boolean isFrozen) {
        // isFrozen is the requested state; nothing happens unless the camera is open and the
        // toggle is allowed.
        if (getActiveCamera().isCameraOpen()) {
            if (canToggleFreeze(isFrozen)) {
                if (isFrozen) {
                    getActiveCamera().freeze();
                } else {
                    getActiveCamera().startPreview();
                    activity.showUnfrozenImage();
                }
            }
        }
    }

    @Override
    public void onResult(boolean onTransit) {

        // Only a helper with a non-transit result gets BAD_BACKGROUND and the dialog. Every other
        // case turns the local camera on and ends checking.
        if (!onTransit && videoManager.getLocalRoleType().equals(RoleType.HELPER)) {
            cameraCheckManager.setBackgroundState(BAD_BACKGROUND);
            activity.showAutomaticGiverDialog();
        } else {
            videoManager.turnOnCamera();
            cameraCheckManager.setBackgroundState(NOT_CHECKING);
        }
    }
}
