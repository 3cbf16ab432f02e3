/*
 * An event for an added contact request. It carries the request and its direction, both passed
 * unchanged to ContactRequestEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

public class ContactRequestAddedEvent extends ContactRequestEvent {

    public ContactRequestAddedEvent(ContactRequest contactRequest, Direction direction) {
        super(contactRequest, direction);
    }
}
