/*
 * Receives events from a camera source: open success or failure, captured preview frames and
 * frozen images, freeze state changes, release, and external camera connection or disconnection.
 */
package com.torvator.camera;

public interface HLCameraCallback {

    public static final int BACK_CAMERA_ID = 0;
    public static final int FRONT_CAMERA_ID = 1;
    public static final int AR_CAMERA_ID = 101;
    public static final int ZEBRA_CAMERA_ID = 102;

    void onCameraOpened(int cameraID);

    void onCameraOpenError(int cameraID);

    void onFrameCaptured(byte[] data, int width, int height, int degrees, int bitsPerPixel);

    void onFrozenImageCaptured(byte[] data, int degrees, Object options);

    boolean isCameraOn();

    /**
     * Lets the listener check whether the given camera implementation is the one currently active.
     */
    boolean isThisCameraActive(HLCameraInterface hlCam);

    void onCameraFreezeStateChanged(FrozenState state);

    void onCameraReleased();

    void onExternalCameraConnected(int externalCamID);

    void onExternalCameraDisconnected(int cameraType);
}
