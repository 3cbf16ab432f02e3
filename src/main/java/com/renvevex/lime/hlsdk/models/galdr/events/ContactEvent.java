/*
 * Wraps one contact fixed at construction; EnterpriseContactAddedEvent extends this holder to add
 * its own field.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class ContactEvent {

    private final BriefContact contact;

    public ContactEvent(final BriefContact contact) {
        this.contact = contact;
    }

    public BriefContact getContact() {
        return this.contact;
    }
}
