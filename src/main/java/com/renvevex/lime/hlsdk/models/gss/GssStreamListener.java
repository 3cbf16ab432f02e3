/*
 * Callbacks for streams received, dropped, created or destroyed, for errors and for first frames.
 */
package com.renvevex.lime.hlsdk.models.gss;

public interface GssStreamListener
{
    void onStreamReceived(GssStream stream);

    void onStreamDropped(String streamId);

    void onStreamCreated(String streamId);

    void onStreamDestroyed();

    void onStreamError(String errorMessage);

    void onFirstFrameReceived();
}
