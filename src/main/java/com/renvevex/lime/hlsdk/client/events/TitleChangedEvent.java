/*
 * A title-change event, created bare or with a Throwable passed up to SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class TitleChangedEvent extends SuccessOrErrorEvent {

    public TitleChangedEvent() {
    }

    public TitleChangedEvent(Throwable error) {
        super(error);
    }
}
