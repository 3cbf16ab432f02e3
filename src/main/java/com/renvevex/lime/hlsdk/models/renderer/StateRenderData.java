/*
 * Holds an unchanging snapshot of who is in the call, for rendering: the local participant, the
 * full participant list and whether photo mode is on. RenderableManager reads the local role, then
 * either fetches the helper and receiver by role or, for face to face, walks the list.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import com.renvevex.libballyhooj.gss.models.RoleType;

import java.util.List;

public class StateRenderData {
    private final RenderParticipant localRenderParticipant;
    private final List<RenderParticipant> participants;
    private final boolean photoMode;

    public StateRenderData(RenderParticipant localRenderParticipant, List<RenderParticipant> participants, boolean photoMode) {
        this.localRenderParticipant = localRenderParticipant;
        this.participants = participants;
        this.photoMode = photoMode;
    }

    /**
     * Returns the first participant in list order with the given role, or null when none matches.
     * When the local participant is FACE_TO_FACE, it returns null without searching.
     * localRenderParticipant must not be null, because it is dereferenced here.
     */
    private RenderParticipant findParticipantByRole(RoleType roleType) {
        if (localRenderParticipant.getRole() != RoleType.FACE_TO_FACE) {
            for (RenderParticipant participant : participants) {
                if (participant.getRole() == roleType) {
                    return participant;
                }
            }
        }
        return null;
    }

    public RenderParticipant getHelper() {
        return findParticipantByRole(RoleType.HELPER);
    }

    public RenderParticipant getLocalRenderParticipant() {
        return localRenderParticipant;
    }

    public RenderParticipant getReceiver() {
        return findParticipantByRole(RoleType.RECEIVER);
    }

    public List<RenderParticipant> getRenderParticipantList() {
        return participants;
    }

    public boolean isPhotoMode() {
        return photoMode;
    }

    /**
     * Holds the render settings for one participant; only streamId can change after construction.
     */
    public static class RenderParticipant {

        private final RoleType role;
        private final String id;
        private String streamId;
        private final boolean showStream;
        private final boolean mirrorX;
        private final boolean mirrorY;

        public RenderParticipant(RoleType role, String id, String streamId, boolean showStream, boolean mirrorX, boolean mirrorY) {
            this.role = role;
            this.id = id;
            this.streamId = streamId;
            this.showStream = showStream;
            this.mirrorX = mirrorX;
            this.mirrorY = mirrorY;
        }

        public String getId() {
            return id;
        }

        public RoleType getRole() { return role; }

        public String getStreamId() {
            return streamId;
        }

        public boolean isMirrorX() {
            return this.mirrorX;
        }

        public boolean isMirrorY() {
            return this.mirrorY;
        }

        public void setStreamId(String streamId) {
            this.streamId = streamId;
        }

        /**
         * When this is false, RenderableManager creates no stream renderable for the participant,
         * although in photo mode a receiver still gets the frozen image.
         */
        public boolean shouldShowStream() {
            return showStream;
        }
    }
}
