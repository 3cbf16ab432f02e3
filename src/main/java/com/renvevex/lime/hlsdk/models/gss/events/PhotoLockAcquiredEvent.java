/*
 * Passes the participant and lock type unchanged to AbstractPhotoLockEvent and adds no state of
 * its own.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

public class PhotoLockAcquiredEvent extends AbstractPhotoLockEvent {

    public PhotoLockAcquiredEvent(StateParticipant participant, PhotoLockType lockType) {
        super(participant, lockType);
    }

}
