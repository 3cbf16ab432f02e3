/*
 * A help-space URL refresh event, created bare or with a Throwable passed up to
 * SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class RefreshUserHelpSpaceUrlEvent extends SuccessOrErrorEvent {

    public RefreshUserHelpSpaceUrlEvent() {
    }

    public RefreshUserHelpSpaceUrlEvent(Throwable error) {
        super(error);
    }
}
