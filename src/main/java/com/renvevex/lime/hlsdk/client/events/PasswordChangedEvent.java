/*
 * A password-change event, created bare or with a Throwable passed up to SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class PasswordChangedEvent extends SuccessOrErrorEvent {

    public PasswordChangedEvent() {
    }

    public PasswordChangedEvent(Throwable error) {
        super(error);
    }
}
