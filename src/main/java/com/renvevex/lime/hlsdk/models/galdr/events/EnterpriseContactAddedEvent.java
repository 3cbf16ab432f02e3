/*
 * Adds to the contact holder the numeric id of the enterprise the contact was added to; both
 * values are fixed at construction.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class EnterpriseContactAddedEvent extends ContactEvent {

    private final int enterpriseId;

    public EnterpriseContactAddedEvent(int enterpriseId, final BriefContact contact) {
        super(contact);
        this.enterpriseId = enterpriseId;
    }

    public int getEnterpriseId() {
        return enterpriseId;
    }
}
