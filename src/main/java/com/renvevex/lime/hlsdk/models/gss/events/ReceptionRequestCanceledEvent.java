/*
 * Carries one user id string, final and set once by the constructor.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

public class ReceptionRequestCanceledEvent {

    private final String userId;

    public ReceptionRequestCanceledEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

}
