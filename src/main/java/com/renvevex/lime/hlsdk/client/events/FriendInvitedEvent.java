/*
 * A friend-invite event, created bare or with a Throwable passed up to SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class FriendInvitedEvent extends SuccessOrErrorEvent {

    public FriendInvitedEvent() {
    }

    public FriendInvitedEvent(Throwable error) {
        super(error);
    }
}
