/*
 * Carries the Galdr session id. ReceivedVideoRequest and WaitingForAccept compare it with the
 * active entry's to decide whether a cancel ends the current call.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import java.io.Serializable;

public class SessionVideoRequestCanceledEvent {

    private final String galdrSessionId;

    public SessionVideoRequestCanceledEvent(Serializable userId, String galdrSessionId, String cancelerId) {
        this.galdrSessionId = galdrSessionId;
    }

    public String getGaldrSessionId() {
        return galdrSessionId;
    }
}
