/*
 * A user-refresh event, created bare or with a Throwable passed up to SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class RefreshUserEvent extends SuccessOrErrorEvent {

    public RefreshUserEvent() {
    }

    public RefreshUserEvent(Throwable error) {
        super(error);
    }
}
