/*
 * Contract for a camera source: open it with an HLCameraSetup, start preview, swap, freeze, set
 * the torch and rotation, release it, and query its state.
 */
package com.torvator.camera;

public interface HLCameraInterface {

    int getNumberOfCameras();

    int getOffIcon();

    int getOnIcon();

    int getOpenCameraId();

    boolean isCameraOpen();

    boolean isTorched();

    FrozenState getFrozenState();

    void freeze();

    void openCamera(HLCameraSetup setup);

    void releaseCamera();

    void startPreview();

    boolean setTorch(boolean on);
    void swapCamera(HLCameraSetup setup);

    int setCurrentRotation(int rot);

}
