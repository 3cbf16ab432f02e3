/*
 * Immutable pair of a participant id and a boolean mirrorY flag, both fixed at construction and
 * read back through getters.
 */
package com.renvevex.lime.hlsdk.models.renderer.events;

public class ParticipantImageMirrorYEvent {
    private final String participantId;
    private final boolean mirrorY;

    /**
     * Neither argument is checked, so a null id is kept as given.
     */
    public ParticipantImageMirrorYEvent(String participantId, boolean mirrorY) {
        this.participantId = participantId;
        this.mirrorY = mirrorY;
    }

    public String getParticipantId() {
        return participantId;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }
}
