/*
 * Extends schema 8 with five participant-level updates: mic on, co-host, join time, avatar url and
 * title. handleParticipantCommand applies each update to the participant already held in the
 * shared stateParticipants map and reports it to the listener. Any command it does not match,
 * including one for an unknown participant, goes on to the inherited handler. Only one constructor
 * exists; it fixes the version at 9 and also records maxParticipantAllowed. A builder produces
 * outgoing mic-on commands.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Global Support Session state, schema version 9.
 * Adds the participant mic on, co-host, join time, avatar url and title updates.
 */
@SuppressWarnings("unused")
public class GssSessionStateSchema9 extends GssSessionStateSchema8 implements GssSessionState {
    public GssSessionStateSchema9(DocSharing docSharing, Map<String, StateParticipant> stateParticipantList,
                           Role role, Telestration telestration, List<String> enabledFeatures, List<String> disabledFeatures, int maxParticipantAllowed) {
        // There is no version-taking constructor here, so this schema always reports 9.
        super(9, docSharing, stateParticipantList, role, telestration, enabledFeatures, disabledFeatures);
        this.maxParticipantAllowed=maxParticipantAllowed;
        Timber.d(this.toString());
    }

    private void applyTitle(StateParticipant participant, String title) {
        // The title is not kept in the local state
    }

    private void setJoinedAt(StateParticipant participant, double received) {
        participant.setJoinedAt(received);
    }

    private void setAvatarUrl(StateParticipant participant, String avatarUrl) {
        participant.setAvatarUrl(avatarUrl);
    }

    private void setCoHost(StateParticipant participant, boolean isCoHost) {
        participant.setCoHost(isCoHost);
    }

    private void applyMicOn(StateParticipant participant, boolean micOn) {
        // Writes through the map entry keyed by the participant's own id, not through the object
        // passed in. The caller fetched that object from the same map using the path id.
        StateParticipant savedParticipant = this.stateParticipants.get(participant.getParticipantId());
        savedParticipant.setMicOn(micOn);
    }

    /**
     * Handle the participant mic on, co-host, join time, avatar url and title changes
     */
    @Override
    public int handleParticipantCommand(GssSessionStateChangedListener sessionListener, String[] path,
                                           GssStateCommand stateCommand) {

        int result = -1;

        // Two segments are enough for the id lookup; the field check below also requires a third.
        if (path.length > 1) {
            String receivedParticipantId = path[1];
            StateParticipant stateParticipant = this.stateParticipants.get(receivedParticipantId);

            // An unknown participant, a missing field segment or a non-UPDATE operation all fall
            // through to the inherited handler with result still -1.
            if (stateParticipant != null && path.length > 2 && stateCommand.getStateOperation() == StateOperation.UPDATE) {

                if (TextUtils.equals(path[2], "mic_on")) {
                    // The value must already be the exact box type for its field. For example, a
                    // join_at sent as an Integer fails with ClassCastException, and a null value
                    // fails unboxing; neither exception is caught.
                    boolean micOn = (Boolean) stateCommand.getParameters();
                    applyMicOn(stateParticipant, micOn);
                    sessionListener.onParticipantMicOnChanged(receivedParticipantId, (Boolean) stateCommand.getParameters());
                    result = 0;

                } else if (TextUtils.equals(path[2], "co_host")) {
                    boolean isCoHost = (Boolean) stateCommand.getParameters();
                    setCoHost(stateParticipant, isCoHost);
                    sessionListener.onParticipantIsCoHostChanged(receivedParticipantId, (Boolean) stateCommand.getParameters());
                    result = 0;

                } else if (TextUtils.equals(path[2], "join_at")) {
                    double received = (Double) stateCommand.getParameters();
                    setJoinedAt(stateParticipant, received);
                    sessionListener.onParticipantJoinedAtChanged(receivedParticipantId, (Double) stateCommand.getParameters());
                    result = 0;

                } else if (TextUtils.equals(path[2], "avatar_url")) {
                    String avatarUrl = (String) stateCommand.getParameters();
                    setAvatarUrl(stateParticipant, avatarUrl);
                    sessionListener.onParticipantAvatarUrlChanged(receivedParticipantId, (String) stateCommand.getParameters());
                    result = 0;

                } else if (TextUtils.equals(path[2], "title")) {
                    String title = (String) stateCommand.getParameters();
                    // The title goes to a no-op helper, so only the listener learns of the change.
                    applyTitle(stateParticipant, title);
                    sessionListener.onParticipantTitleChanged(receivedParticipantId, (String) stateCommand.getParameters());
                    result = 0;
                }
            }
        }

        if (result < 0) {
            // Schema 8 does not override this method, so this call reaches the schema 7 handler
            // and, through it, schema 6.
            result = super.handleParticipantCommand(sessionListener, path, stateCommand);
        }

        return result;
    }

    /**
     * State command Schema 9.
     *
     * @param participantId ID of the participant for which to update Mic-on state.
     * @param micOn         value of MicOn.
     * @return StateCommand
     */
    @Override
    public GssStateCommand buildUpdateMicOnCommand(String participantId, boolean micOn) {
        // For example, participant p1 gives participants/p1/mic_on, the same path shape that
        // handleParticipantCommand matches.
        String path = "participants/" + participantId + "/mic_on";
        return new GssStateCommand(path, StateOperation.UPDATE, Collections.singletonList(micOn));
    }
}
