/*
 * A user-info update event, created bare or with a Throwable passed up to SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class UpdateUserInfoEvent extends SuccessOrErrorEvent {

    public UpdateUserInfoEvent() {
    }

    public UpdateUserInfoEvent(Throwable error) {
        super(error);
    }
}
