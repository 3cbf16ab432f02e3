/*
 * Adds a public final StateParticipant to the ParticipantStreamChangedEvent base. The constructor
 * relies on that base having a no-argument constructor.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

public class ParticipantAddedEvent extends ParticipantStreamChangedEvent {

    public final StateParticipant stateParticipant;

    public ParticipantAddedEvent(StateParticipant stateParticipant) {
        this.stateParticipant = stateParticipant;
    }

    public StateParticipant getStateParticipant() {
        return stateParticipant;
    }

}
