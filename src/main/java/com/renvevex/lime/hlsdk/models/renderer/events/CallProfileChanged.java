/*
 * Wraps one CallProfile, set once in the constructor and returned unchanged by the getter.
 */
package com.renvevex.lime.hlsdk.models.renderer.events;

import com.torvator.camera.CallProfile;

public class CallProfileChanged {
    private CallProfile callProfile;

    public CallProfileChanged(CallProfile callProfile) {
        this.callProfile = callProfile;
    }

    public CallProfile getCallProfile() {
        return callProfile;
    }
}
