/*
 * Describes one call transition: join a contact, join a help space, or leave, each carrying the
 * reason the previous call ended.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

public class CallAction {

    public enum ActionType {
        JOIN_CONTACT,
        JOIN_HELP_SPACE,
        LEAVE
    }

    /**
     * Set only by the constructor chosen, so a caller can use it to tell which of the fields is
     * filled.
     */
    private ActionType type;

    public BriefContact getContact() {
        return this.contact;
    }

    public String getHelpSpaceId() {
        return this.helpSpaceId;
    }

    private BriefContact contact;
    private String helpSpaceId;

    public CallEndReason getEndReason() {
        return this.endReason;
    }

    private CallEndReason endReason;

    /**
     * Leaves helpSpaceId null. The help-space constructor leaves contact null, and LEAVE leaves
     * both null.
     */
    public CallAction(BriefContact contact, CallEndReason endReason) {
        this.type = ActionType.JOIN_CONTACT;
        this.contact = contact;
        this.endReason = endReason;
    }

    public CallAction(String helpSpaceId, CallEndReason endReason) {
        this.type = ActionType.JOIN_HELP_SPACE;
        this.helpSpaceId = helpSpaceId;
        this.endReason = endReason;
    }

    public CallAction(CallEndReason endReason) {
        this.type = ActionType.LEAVE;
        this.endReason = endReason;
    }

    public ActionType getType() {
        return this.type;
    }

}
