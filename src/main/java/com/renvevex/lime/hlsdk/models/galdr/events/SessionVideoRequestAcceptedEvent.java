package com.renvevex.lime.hlsdk.models.galdr.events;

import java.io.Serializable;

public class SessionVideoRequestAcceptedEvent {

    private final Serializable userId;
    private final String galdrSessionId;
    private final String requestId;

    public SessionVideoRequestAcceptedEvent(Serializable userId, String galdrSessionId, String requestId) {
        this.userId = userId;
        this.galdrSessionId = galdrSessionId;
        this.requestId = requestId;
    }

    public String getGaldrSessionId() {
        return galdrSessionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public Serializable getUserId() {
        return userId;
    }
}
