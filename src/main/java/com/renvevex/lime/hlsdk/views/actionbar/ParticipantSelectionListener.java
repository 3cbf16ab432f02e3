/*
 * Receives the participant a user tapped in ParticipantRoleAdapter, together with its list
 * position.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

public interface ParticipantSelectionListener {
    public void onParticipantSelected(StateParticipant participant, int position);
}
