/*
 * Holds the contact to start a video session with and an optional contact token; the one-argument
 * constructor leaves the token null, so callers of getContactToken must allow for null.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class StartVideoSessionEvent {

    private final BriefContact contact;
    private final String contactToken;

    public StartVideoSessionEvent(final BriefContact contact) {
        this.contact = contact;
        this.contactToken = null;
    }

    public StartVideoSessionEvent(final BriefContact contact, final String _contactToken) {
        this.contact = contact;
        this.contactToken = _contactToken;
    }


    public BriefContact getContact() {
        return this.contact;
    }

    public String getContactToken() {
        return this.contactToken;
    }
}
