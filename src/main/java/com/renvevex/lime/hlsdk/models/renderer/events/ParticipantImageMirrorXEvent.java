/*
 * Immutable pair of a participant id and a boolean mirrorX flag, both fixed at construction and
 * read back through getters.
 */
package com.renvevex.lime.hlsdk.models.renderer.events;

public class ParticipantImageMirrorXEvent {
    private final String participantId;
    private final boolean mirrorX;

    /**
     * Neither argument is checked, so a null id is kept as given.
     */
    public ParticipantImageMirrorXEvent(String participantId, boolean mirrorX) {
        this.participantId = participantId;
        this.mirrorX = mirrorX;
    }

    public String getParticipantId() {
        return participantId;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }
}
