/*
 * Callback contract through which a participant row reports mute, co-host toggle and removal
 * requests for a StateParticipant.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

public interface ParticipantActionListener {

    public enum ParticipantAction {
        MUTE_PARTICIPANT,
        TOGGLE_CO_HOST,
        REMOVE_PARTICIPANT;
    }

    void onMuteRequested(StateParticipant participant);

    void onCoHostToggled(StateParticipant participant);

    void onRemoveParticipant(StateParticipant participant);
}
