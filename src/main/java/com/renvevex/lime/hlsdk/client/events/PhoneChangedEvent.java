/*
 * A phone-change event, created bare or with a Throwable passed up to SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class PhoneChangedEvent extends SuccessOrErrorEvent {

    public PhoneChangedEvent() {
    }

    public PhoneChangedEvent(Throwable error) {
        super(error);
    }
}
