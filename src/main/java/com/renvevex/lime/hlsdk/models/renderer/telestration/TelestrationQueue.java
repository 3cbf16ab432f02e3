/*
 * Collects state commands, merges some of them by path and operation, and hands them out as one
 * batch. All access to the list goes through its own monitor, so adding, draining and clearing can
 * come from different threads.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;

import java.util.ArrayList;
import java.util.List;

public class TelestrationQueue {
    public enum OperationType {
        ADD,
        REPLACE,
        APPEND
    }

    private final List<GssStateCommand> commandQueue;

    public TelestrationQueue() {
        this.commandQueue = new ArrayList<>();
    }


    /**
     * Add a command to be queued.
     */
    public void addToQueue(String path, StateOperation stateOperation, List<?> parameters,
                           OperationType operationType) {

        synchronized (this.commandQueue) {
            // ADD always appends. REPLACE and APPEND look for the first queued command with the
            // same path and operation: REPLACE swaps in the new parameters, while APPEND leaves
            // that command unchanged and drops the new ones. For example, two REPLACE calls for
            // one path leave a single command holding the second call's parameters.
            if (operationType == OperationType.REPLACE || operationType == operationType.APPEND) {
                // an existing command for the same path and operation is reused
                for (GssStateCommand command : commandQueue) {
                    if (command.getPath().equals(path) && command.getStateOperation().equals(stateOperation)) {
                        if (operationType == operationType.REPLACE) {
                            command.setParameters(parameters);
                        }

                        return;
                    }
                }
            }

            GssStateCommand command = new GssStateCommand(path, stateOperation, parameters);
            this.commandQueue.add(command);
        }
    }

    /**
     * Gets the commands currently in the queue (and then clears them)
     * @return A list of command in the queue
     */
    public List<GssStateCommand> getCommandQueue() {
        synchronized (this.commandQueue) {
            // Copying and clearing under one lock means no command is handed out by two drains.
            List<GssStateCommand> tSessState = new ArrayList<>(this.commandQueue);
            this.commandQueue.clear();
            return(tSessState);
        }
    }

    public int getCommandQueueSize() {
        synchronized (this.commandQueue) {
            return(this.commandQueue.size());
        }
    }

    public void clear() {
        synchronized (this.commandQueue) {
            this.commandQueue.clear();
        }
    }
}
