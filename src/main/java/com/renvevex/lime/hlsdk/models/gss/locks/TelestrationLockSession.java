/*
 * Collects telestration operations in a TelestrationQueue and sends the queue's commands through
 * the video manager's telestration communicator on each tick of the base session. The lock manager
 * also reads them through getCommands to send them as a batch.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.List;

public class TelestrationLockSession extends TimedLockSession<List<?>> {
    private final TelestrationQueue queue = new TelestrationQueue();

    public TelestrationLockSession(HLGssVideoManager videoManager) {
        // The first tick comes immediately after start(), and ticks then repeat every 1000 ms.
        super(videoManager, 0, 1000, PhotoLockType.TELESTRATION);
    }

    @Override
    public void queueOperation(String path, StateOperation operationType, List<?> recipients, TelestrationQueue.OperationType operation) {
        // Shares the session lock with tick, so a send never sees the queue change partway
        // through. Operations are dropped after invalidate(). Unlike pan/zoom, this does not clear
        // dirty, so a dirty session still ends at its next tick.
        synchronized (lock) {
            if (!cancelled) {
                queue.addToQueue(path, operationType, recipients, operation);
            }
        }
    }

    @Override
    public List<GssStateCommand> getCommands() {
        return queue.getCommandQueue();
    }

    @Override
    public Deferred sendUpdate() {
        // Sends the whole current queue on every tick.
        return videoManager.getTelestrationCommunicator().sendTelestrationCommands(getCommands());
    }
}
