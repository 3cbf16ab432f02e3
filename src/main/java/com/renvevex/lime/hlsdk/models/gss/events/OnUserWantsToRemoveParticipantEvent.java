/*
 * Wraps one StateParticipant, which the constructor fixes in a final field and the getter returns
 * as it was given, null included.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

public class OnUserWantsToRemoveParticipantEvent {

    private final StateParticipant stateParticipant;

    public OnUserWantsToRemoveParticipantEvent(StateParticipant stateParticipant) {
        this.stateParticipant = stateParticipant;
    }

    public StateParticipant getStateParticipant() {
        return stateParticipant;
    }

}
