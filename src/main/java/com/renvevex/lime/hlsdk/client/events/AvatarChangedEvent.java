/*
 * An avatar-change event, created either bare or with a Throwable handed to the
 * SuccessOrErrorEvent constructor.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class AvatarChangedEvent extends SuccessOrErrorEvent {

    public AvatarChangedEvent() {
    }

    public AvatarChangedEvent(Throwable error) {
        super(error);
    }
}
