package com.quavirix.hudservice;

import com.quavirix.hudservice.ByteFrame;
import com.quavirix.hudservice.CameraResolution;
import com.quavirix.hudservice.IHudServiceCallback;
import com.quavirix.hudservice.ImageFrame;

/**
 * The HUD service app's binder interface. The get* requests without a result are answered
 * through IHudServiceCallback.
 */
interface IHudService {
    boolean isInited();
    void registerCallback(IHudServiceCallback callback);
    boolean checkCallback(IHudServiceCallback callback);
    void unregisterCallback(IHudServiceCallback callback);
    boolean getHudConnected();

    void getHudInfo();
    void getBrightnessLevel();
    void setBrightnessLevel(byte level);
    void setDisplayOn(boolean on);
    void clearHudDisplay();
    boolean sendImageToHud(in ImageFrame frame);
    void sendBufferToHud(in ByteFrame frame);

    void setMicrophoneEnabled(boolean enabled);
    boolean getMicrophoneEnabled();

    void startCameraCapture();
    void startRawCameraCapture();
    void stopCamera();
    List<CameraResolution> getSupportedCameraResolutions();
    CameraResolution getCurrentCameraResolution();
    boolean setCameraResolution(in CameraResolution resolution);
    int getCameraZoom();
    boolean setCameraZoom(int zoom);
    void get720Framerate();
    void set720Framerate(byte fps);

    void getImuStatus();
    void startImu();
    void stopImu();
}
