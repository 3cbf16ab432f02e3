package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import com.renvevex.libballyhooj.deferred.Deferred;

/**
 * Decides workspace switches that the user did not ask for: to the workspace an incoming call was
 * made to, and back to the saved one.
 */
public class WorkspaceSwitcher {

    private final WorkspaceManager manager;
    /**
     * The workspace of the last incoming call that is one of the manager's; 0 until there is one.
     */
    private int inCallWorkspaceId;

    public WorkspaceSwitcher(WorkspaceManager manager) {
        this.manager = manager;
    }

    public boolean containsWorkspace(int workspaceId) {
        if (!manager.containsWorkspace(workspaceId)) {
            return false;
        }
        inCallWorkspaceId = workspaceId;
        return true;
    }

    /**
     * True when a saved workspace exists and is not the current one.
     */
    public boolean shouldSwitch(Context context) {
        int savedId = manager.getSavedWorkspaceId(context);
        return savedId != 0 && manager.containsWorkspace(savedId) && savedId != manager.getCurrentWorkspaceId();
    }

    public Deferred switchToInCall() {
        if (inCallWorkspaceId == 0 || inCallWorkspaceId == manager.getCurrentWorkspaceId()) {
            return manager.client.runBlock(() -> Boolean.FALSE);
        }
        return manager.switchWorkspace(inCallWorkspaceId, false);
    }
}
