package com.renvevex.lime.hlsdk.models.galdr.events;

import java.io.Serializable;

public class SessionVideoRequestCanceledEvent {

    private final Serializable userId;
    private final String galdrSessionId;
    private final String cancelerId;

    public SessionVideoRequestCanceledEvent(Serializable userId, String galdrSessionId, String cancelerId) {
        this.userId = userId;
        this.galdrSessionId = galdrSessionId;
        this.cancelerId = cancelerId;
    }

    public String getCancelerId() {
        return cancelerId;
    }

    public String getGaldrSessionId() {
        return galdrSessionId;
    }

    public Serializable getUserId() {
        return userId;
    }
}
