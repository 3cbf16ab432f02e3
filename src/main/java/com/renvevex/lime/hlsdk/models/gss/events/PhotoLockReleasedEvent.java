/*
 * Adds nothing to the photo-lock base; its distinct type is its only difference from the base.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

public class PhotoLockReleasedEvent extends AbstractPhotoLockEvent {


    public PhotoLockReleasedEvent(StateParticipant participant, PhotoLockType lockType) {
        super(participant, lockType);
    }

}
