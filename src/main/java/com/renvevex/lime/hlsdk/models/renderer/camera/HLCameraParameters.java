/*
 * Wraps the Camera.Parameters of an opened camera and fills them in from a CallProfile. It picks
 * the preview size nearest the profile's capture size, a picture size nearest 1280x720 for frozen
 * images, and the frame rate nearest the profile FPS. It also sets NV21 preview, full JPEG
 * quality, the device profile's flash mode and continuous video focus when these are supported.
 * The chosen sizes and torch support are cached in fields that HLCamera reads. The constructor and
 * both setters run the same configuration again, so changing either input re-picks every size.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import com.torvator.camera.CallProfile;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;

import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class HLCameraParameters {
    private Camera.Parameters parameters;
    private CallProfile callProfile;
    private boolean torch;
    /**
     * Stay at -1 only until the constructor's first configuration run sets them.
     */
    private int captureWidth = -1;
    private int captureHeight = -1;
    private int freezeWidth = -1;
    private int freezeHeight = -1;
    private String defaultFlashMode;
    private boolean cameraHasTorch;

    public HLCameraParameters(Camera.Parameters parameters, CallProfile callProfile) {
        this.parameters = parameters;
        this.callProfile = callProfile;
        configureParameters(callProfile.getCapturingWidth(), callProfile.getCapturingHeight());
    }

    /**
     * Get parameters
     */
    public Camera.Parameters getParameters() {
        return parameters;
    }

    /**
     * Set parameters
     */
    public void setParameters(Camera.Parameters parameters) {
        this.parameters = parameters;
        configureParameters(callProfile.getCapturingWidth(), callProfile.getCapturingHeight());
    }

    /**
     * updates camera parameters based on the supported settings and the call profile
     * @param width - preferred preview width
     * @param height - preferred preview height
     */
    private void configureParameters(int width, int height) {
        // chooseSize removes the first entry of each list it is given, so the lists returned by
        // these getters change.
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        int fps = closestValue(parameters.getSupportedPreviewFrameRates(), callProfile.getCapturingFPS());
        Camera.Size size = chooseSize(supportedSizes, width, height);
        Camera.Size frameSize = chooseSize(parameters.getSupportedPictureSizes(), 1280, 720);

        captureWidth = size.width;
        captureHeight = size.height;
        freezeWidth = frameSize.width;
        freezeHeight = frameSize.height;

        parameters.setPreviewSize(size.width, size.height);
        parameters.setPictureSize(frameSize.width, frameSize.height);
        Timber.d("andr-1887 %s preview res: %s x %s", Build.MODEL, captureWidth, captureHeight);
        parameters.setJpegQuality(100);
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewFrameRate(fps);

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        String flashMode = DeviceProfileFactory.getInstance().getDeviceProfile().getDefaultCameraFlashMode();
        if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        cameraHasTorch = supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        // Read after the device-profile mode is applied, so this is the mode actually in effect,
        // or the camera's own default when that mode is unsupported.
        defaultFlashMode = parameters.getFlashMode();

        // Continuous video focus is set only if supported; otherwise the camera's current focus
        // mode is kept.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }

    /**
     * @param sizes list of supported sizes; the first entry is removed and used as the initial choice
     * @param width - preferred width
     * @param height - preferred height
     * @return supported size closest to preferred size
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes, int width, int height) {
        int prefPixels = width * height;
        // The removed first entry is the starting choice and is not filtered; it wins unless a
        // later size is strictly closer in pixel count.
        Camera.Size defaultSize = sizes.remove(0);
        int optimalPixels = defaultSize.width * defaultSize.height;

        for (Camera.Size s : sizes) {
            // Square sizes and sizes whose width or height is not a multiple of 16 are never
            // chosen over the first entry.
            if ((s.width == s.height) || ((s.width % 16) != 0) || ((s.height % 16) != 0))
                continue;

            int pixels = s.width * s.height;
            // Sizes are ranked by total pixel count alone: for 640x480 (307200), the sizes
            // 1920x1080, 640x480, 720x720 give 640x480, since the square one is skipped and a
            // later tie does not replace the current choice.
            if (Math.abs(pixels - prefPixels) < Math.abs(optimalPixels - prefPixels)) {
                optimalPixels = s.width * s.height;
                defaultSize = s;
            }
        }
        return defaultSize;
    }

    /**
     * closest value in list to preferred
     * @param list list of supported values
     * @param preferred preferred fps
     * @return closest value to preferred in list
     */
    private int closestValue(List<Integer> list, Integer preferred) {
        int closestValue = Integer.MAX_VALUE;
        // A missing or non-positive preference picks the highest rate, or 0 if the list is null or
        // empty.
        if(preferred == null || preferred <= 0) {
            //highest value in list if preferred invalid
            int biggestValue = 0;
            if (list != null)
                for (Integer value : list) {
                    if (value > biggestValue) {
                        biggestValue = value;
                    }
                }
            return biggestValue;
        }
        if (list != null)
            for (Integer value : list) {
                // Earlier entries win ties: for [15, 24, 30] and 25, 24 is chosen; with a valid
                // preference and a null or empty list, Integer.MAX_VALUE is returned.
                if (Math.abs(value - preferred) < Math.abs(closestValue - preferred)) {
                    closestValue = value;
                }
            }
        return closestValue;
    }

    /**
     * Returns true only when the mode is supported and is torch; an unsupported mode leaves the
     * parameters unchanged but still clears the torch flag.
     */
    public boolean changeFlashMode(String flashMode) {
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if(supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            torch = Objects.equals(flashMode, Camera.Parameters.FLASH_MODE_TORCH);
            return torch;
        }
        torch = false;
        return false;

    }

    public boolean isCameraHasTorch() {
        return cameraHasTorch;
    }

    public boolean isTorch() {
        return torch;
    }

    public String getDefaultFlashMode() {
        return defaultFlashMode;
    }

    public CallProfile getCallProfile() {
        return callProfile;
    }

    /**
     * Sets the call profile and reconfigures the parameters
     */
    public void setCallProfile(CallProfile callProfile) {
        this.callProfile = callProfile;
        configureParameters(callProfile.getCapturingWidth(), callProfile.getCapturingHeight());
    }

    public int getCaptureHeight() {
        return captureHeight;
    }

    public int getCaptureWidth() {
        return captureWidth;
    }

    /**
     * Picture width used for frozen images
     * @return value for freeze width
     */
    public int getFreezeWidth() {
        return freezeWidth;
    }

    /**
     * Picture height used for frozen images
     * @return value for freeze height
     */
    public int getFreezeHeight() {
        return freezeHeight;
    }
}
