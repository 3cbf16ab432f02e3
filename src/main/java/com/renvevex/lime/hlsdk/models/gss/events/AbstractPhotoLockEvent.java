/*
 * Base for the photo-lock payloads. The constructor stores a participant and a lock type in final
 * fields, and subclasses pass both through super, so neither can change after construction.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

public abstract class AbstractPhotoLockEvent {

    private final StateParticipant participant;
    private final PhotoLockType lockType;

    public AbstractPhotoLockEvent(
        StateParticipant participant,
        PhotoLockType lockType
    ) {
        this.participant = participant;
        this.lockType = lockType;
    }

    public PhotoLockType getLockType() { return lockType; }
    public StateParticipant getParticipant() { return participant; }

}
