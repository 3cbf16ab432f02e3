package com.quavirix.hudservice;

import com.quavirix.hudservice.ByteFrame;
import com.quavirix.hudservice.ImageFrame;

/**
 * Reports of the HUD service: cmd is a HUD_CommandBYTE value, json its payload.
 */
interface IHudServiceCallback {
    void onCamera(byte cmd, String json);
    void onAudio(byte cmd, String json);
    void onPing(byte cmd, String json);
    void onInfo(byte cmd, String json);
    void onDebugTerminal(byte cmd, String json);
    void onDisplay(byte cmd, String json);
    void onSettings(byte cmd, String json);
    void onImuData(byte cmd, String json);
    void onData(byte cmd, String json);
    void onImage(in ImageFrame frame);
    void onJpeg(in ByteFrame frame);
}
