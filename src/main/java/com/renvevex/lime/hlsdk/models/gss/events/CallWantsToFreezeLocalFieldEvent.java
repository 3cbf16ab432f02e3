/*
 * Same shape as the task-field freeze payload: an HLGssVideoManager and a frozen flag. Both are
 * final and set once by the constructor, with no check on either argument.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class CallWantsToFreezeLocalFieldEvent {

    private final HLGssVideoManager hlGssVideoManager;
    private final boolean frozen;

    public CallWantsToFreezeLocalFieldEvent(HLGssVideoManager hlGssVideoManager, boolean frozen) {
        this.hlGssVideoManager = hlGssVideoManager;
        this.frozen = frozen;
    }

    public HLGssVideoManager getHlGssVideoManager() {
        return hlGssVideoManager;
    }

    public boolean isFrozen() {
        return frozen;
    }

}
