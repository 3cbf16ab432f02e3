/*
 * A location-change event, created bare or with a Throwable passed up to SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class LocationChangedEvent extends SuccessOrErrorEvent {

    public LocationChangedEvent() {
    }

    public LocationChangedEvent(Throwable error) {
        super(error);
    }
}
