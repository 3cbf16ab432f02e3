/*
 * A name-change event, created bare or with a Throwable passed up to SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class NamedChangedEvent extends SuccessOrErrorEvent {

    public NamedChangedEvent() {
    }

    public NamedChangedEvent(Throwable error) {
        super(error);
    }
}
