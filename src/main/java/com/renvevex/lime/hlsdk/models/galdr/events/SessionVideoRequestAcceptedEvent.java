/*
 * Carries the Galdr session id. The state classes compare it with the active entry's session id to
 * decide whether an accept concerns the current call.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import java.io.Serializable;

public class SessionVideoRequestAcceptedEvent {

    private final String galdrSessionId;

    public SessionVideoRequestAcceptedEvent(Serializable userId, String galdrSessionId, String requestId) {
        this.galdrSessionId = galdrSessionId;
    }

    public String getGaldrSessionId() {
        return galdrSessionId;
    }
}
