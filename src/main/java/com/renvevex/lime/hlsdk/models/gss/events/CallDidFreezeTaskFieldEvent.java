/*
 * Immutable payload that pairs an HLGssVideoManager with a frozen flag. Both are fixed by the
 * constructor and exposed only through getters, and a null manager is stored without a check.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class CallDidFreezeTaskFieldEvent {

    private final HLGssVideoManager hlGssVideoManager;
    private final boolean frozen;

    public CallDidFreezeTaskFieldEvent(HLGssVideoManager hlGssVideoManager, boolean frozen) {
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
