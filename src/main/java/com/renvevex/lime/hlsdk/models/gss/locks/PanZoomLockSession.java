/*
 * Holds the newest pan/zoom transform matrix for a pan/zoom photo-lock session. On each timer tick
 * of the base session it sends that matrix to the video manager as the photo transform. It starts
 * from the video manager's current matrix, and each queued matrix replaces the old one, so only
 * the latest is ever sent or turned into a command.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.Collections;
import java.util.List;

public class PanZoomLockSession extends TimedLockSession<float[]> {
    /**
     * Starts as the video manager's current matrix, so a tick that comes before any queued
     * operation sends that matrix again.
     */
    private float[] transformMatrix;

    public PanZoomLockSession(HLGssVideoManager videoManager) {
        // The first tick comes 100 ms after start() and then repeats every 500 ms.
        super(videoManager, 100, 500, PhotoLockType.PAN_ZOOM);
        transformMatrix = videoManager.getPhotoTransformationMatrix();
    }

    @Override
    public void queueOperation(String operationEnum, StateOperation operation, float[] matrix, TelestrationQueue.OperationType type) {
        synchronized (lock) {
            if (!cancelled) {
                // A new matrix clears the dirty flag, so a session marked dirty keeps ticking
                // instead of sending its last update and ending. Operations that arrive after
                // invalidate() are ignored.
                dirty = false;
                this.transformMatrix = matrix;
            }
        }
    }

    @Override
    public List<GssStateCommand> getCommands() {
        // Builds exactly one update command from whichever matrix was stored last.
        return Collections.singletonList(HLGssVideoManager.getInstance().getGssSessionState().buildUpdatePhotoTransformMatrixCommand(transformMatrix));
    }

    @Override
    public Deferred sendUpdate() {
        // Sends the stored matrix whole on every tick, not a diff.
        return videoManager.updatePhotoTransformMatrix(transformMatrix);
    }
}
