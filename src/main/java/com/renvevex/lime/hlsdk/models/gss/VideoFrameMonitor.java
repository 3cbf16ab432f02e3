package com.renvevex.lime.hlsdk.models.gss;

/**
 * Watches a stream for its first video frame; stopped once frames arrive or the video service
 * shuts down.
 */
public class VideoFrameMonitor {

    public void stop() {
    }
}
