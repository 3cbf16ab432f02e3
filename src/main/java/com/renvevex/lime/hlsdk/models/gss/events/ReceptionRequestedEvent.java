/*
 * Wraps one ReceptionUser, fixed at construction and returned by reference from its getter; null
 * is accepted.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.ReceptionUser;

public class ReceptionRequestedEvent {

    private final ReceptionUser user;

    public ReceptionRequestedEvent(ReceptionUser user) {
        this.user = user;
    }

    public ReceptionUser getUser() {
        return user;
    }

}
