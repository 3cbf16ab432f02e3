/*
 * Mirrors the added-participant payload: a ParticipantStreamChangedEvent subtype that holds one
 * public final StateParticipant, with the base built through its no-argument constructor.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

public class ParticipantDeletedEvent extends ParticipantStreamChangedEvent {

    public final StateParticipant stateParticipant;

    public ParticipantDeletedEvent(StateParticipant stateParticipant) {
        this.stateParticipant = stateParticipant;
    }

    public StateParticipant getStateParticipant() {
        return stateParticipant;
    }

}
