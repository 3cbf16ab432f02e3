/*
 * Wraps a single CallEndReason, which the constructor sets once and the getter returns unchanged;
 * null is accepted.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

public class CallFinishedEvent {

    private final CallEndReason callEndReason;

    public CallFinishedEvent(CallEndReason callEndReason) {
        this.callEndReason = callEndReason;
    }

    public CallEndReason getCallEndReason() {
        return callEndReason;
    }

}
