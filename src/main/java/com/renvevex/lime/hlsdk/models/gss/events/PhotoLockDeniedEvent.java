/*
 * Photo-lock payload that adds a denial reason to the base participant and lock type.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

public class PhotoLockDeniedEvent extends AbstractPhotoLockEvent {

    /**
     * Always LOCKED: the field is set inline and no constructor accepts a reason, so this class
     * never produces UNKNOWN.
     */
    private final DenialReason denialReason = DenialReason.LOCKED;

    public PhotoLockDeniedEvent(StateParticipant participant, PhotoLockType lockType) {
        super(participant, lockType);
    }

    public DenialReason getDenialReason() {
        return denialReason;
    }

    public enum DenialReason {
        UNKNOWN, LOCKED,
    }

}
