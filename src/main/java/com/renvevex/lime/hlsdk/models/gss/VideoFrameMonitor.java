package com.renvevex.lime.hlsdk.models.gss;

/**
 * The type of OpenTokSessionManager's frame listener, which stops it when frames arrive or the
 * video service shuts down; nothing in the code base assigns one, so only stop() is here.
 */
public class VideoFrameMonitor {

    public void stop() {
    }
}
