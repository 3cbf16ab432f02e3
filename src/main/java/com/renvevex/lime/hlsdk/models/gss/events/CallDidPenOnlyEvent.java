/*
 * Immutable payload that pairs an HLGssVideoManager with a boolean fixed at construction. The
 * boolean is held in a field named paused and returned by isPaused.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class CallDidPenOnlyEvent {

    private final HLGssVideoManager hlGssVideoManager;
    private final boolean paused;

    public CallDidPenOnlyEvent(HLGssVideoManager hlGssVideoManager, boolean paused) {
        this.hlGssVideoManager = hlGssVideoManager;
        this.paused = paused;
    }

    public HLGssVideoManager getHlGssVideoManager() {
        return hlGssVideoManager;
    }

    public boolean isPaused() {
        return paused;
    }

}
