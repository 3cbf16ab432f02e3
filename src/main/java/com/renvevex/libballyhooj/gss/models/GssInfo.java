/*
 * Snapshot of whether a session is active and of its participants, keyed by string.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.HashMap;
import java.util.Map;

public class GssInfo {

    private boolean active;
    private HashMap<String, StateParticipant> participants;

    public GssInfo(boolean active, Map<String, StateParticipant> participants) {
        this.active = active;
        // A HashMap is kept as is, shared with the caller; any other Map is copied into a new
        // HashMap.
        if(participants instanceof HashMap) {
            this.participants = (HashMap<String, StateParticipant>) participants;
        } else {
            this.participants = new HashMap<>(participants);
        }
    }

    public HashMap<String, StateParticipant> getParticipants() {
        return participants;
    }

    public boolean isActive() {
        return active;
    }

}
