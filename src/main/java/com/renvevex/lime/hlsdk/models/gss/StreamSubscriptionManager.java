package com.renvevex.lime.hlsdk.models.gss;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

import java.util.ArrayList;
import java.util.List;

/**
 * This class listens to video stream events from the gss and
 * handles subscribing to them based on our design requirements.
 */
public class StreamSubscriptionManager {
    /**
     * The inclusive range of participant indexes to render. The default 0..3 covers four
     * participants, and resetSubscriptions restores it.
     */
    public int startPosition = 0;
    public int endPosition = 3;

    private final HLGssVideoManager videoManager;

    public StreamSubscriptionManager(HLGssVideoManager videoManager) {
        this.videoManager = videoManager;
    }

    /**
     * Returns null when no remote participant owns the stream id.
     */
    private StateParticipant findParticipantByStreamId(String streamId) {
        for (StateParticipant participant : videoManager.getRemoteParticipants()) {
            if (participant.getOpenTokStreamId() != null && participant.getOpenTokStreamId().equals(streamId)) {
                return participant;
            }
        }

        return null;
    }

    /**
     * Returns null when the participant has no stream id or no matching stream exists yet.
     */
    private GssStream findStream(StateParticipant participant) {
        if (!TextUtils.isEmpty(participant.getOpenTokStreamId())) {
            for (GssStream stream : videoManager.getHLStreams()) {
                if (stream.getStreamId2().equals(participant.getOpenTokStreamId())) {
                    return stream;
                }
            }
        }
        return null;
    }

    /**
     * Throws when startPosition is past the last index, which includes an empty list. An
     * endPosition beyond the list is allowed. Out-of-range participants lose video but keep any
     * audio subscription they had.
     */
    private List<ParticipantRenderInfo> buildParticipantViews(List<StateParticipant> allParticipants) throws IndexOutOfBoundsException {
        // check if there are enough participants to fill our GSS params
        if (startPosition > allParticipants.size() - 1) {
            throw new IndexOutOfBoundsException(
                    String.format("not enough participants in the list\nstartPosition: %s\nnumber of remote participants: %s", startPosition, allParticipants.size())
            );
        }

        List<ParticipantRenderInfo> participantViews = new ArrayList<>();

        for (int i = 0; i < allParticipants.size(); i++) {
            StateParticipant curParticipant = allParticipants.get(i);

            // only build participant render info for participants within our range
            if (isInRange(i)) {
                ParticipantRenderInfo particantInfo = new ParticipantRenderInfo(curParticipant);
                //look for a gss stream in the hlsdk for the participant
                GssStream stream = findStream(particantInfo.participant);
                // If the stream is available we can set a view for HL to render the participants
                if (stream != null) {
                    particantInfo.streamId = stream.getStreamId2();
                    particantInfo.streamView = stream.getView();

                    videoManager.subscribeToAudioStream(stream.getStreamId2());
                    videoManager.subscribeToVideoStream(allParticipants.get(i));
                    // This threshold counts participants only, unlike subscribeVideo, which also
                    // requires a face-to-face role.
                    if (allParticipants.size() > 2) {
                        // Reducing bandwidth needs
                        videoManager.setPreferredResolutionForStream(stream.getStreamId2(), 320, 240);
                    } else {
                        videoManager.setPreferredResolutionForStream(stream.getStreamId2(), 1280, 720);
                    }
                }
                // Added even without a stream; such entries have no view and are not renderable.
                participantViews.add(particantInfo);
            }
            // we unsubscribe from the video streams of users who are not being rendered
            else {
                videoManager.unSubscribeFromVideoStream(allParticipants.get(i).getOpenTokStreamId());
            }
        }

        return participantViews;
    }

    private boolean isInRange(int position) {
        // Both ends are inclusive, so 0..3 selects four indexes.
        return (position >= startPosition) && (position <= endPosition);
    }

    private boolean isReceiverOrHelper(StateParticipant participant) {
        return participant.getParticipantId().equals(videoManager.getReceiverId()) || participant.getParticipantId().equals(videoManager.getHelperId());
    }

    private boolean shouldSubscribeVideo(StateParticipant participant) {
        if (participant != null) {
            // always subscribe to helper or receiver's video. The UI will handle how it is rendered
            if (isReceiverOrHelper(participant)) {
                return true;
            }
            // outside face-to-face calls only the helper or receiver video is subscribed
            else if (videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE) {
                return false;
            }
            // else subscribe if the participant is in our active range
            return isInRange(videoManager.getIndexOfParticipant(participant));
        }
        return false;
    }

    private boolean hasParticipant(String streamId) {
        return findParticipantByStreamId(streamId) != null;
    }

    /**
     * Audio is subscribed only for streams that belong to a known remote participant.
     */
    private void subscribeAudio(String streamId) {
        if (hasParticipant(streamId)) {
            videoManager.subscribeToAudioStream(streamId);
        }
    }

    private void subscribeVideo(String streamId) {
        StateParticipant participant = findParticipantByStreamId(streamId);
        // participant may be null; shouldSubscribeVideo rejects null, so the subscribe call never
        // gets one.
        if (shouldSubscribeVideo(participant)) {
            videoManager.subscribeToVideoStream(participant);
            // Low resolution applies only to face-to-face calls with more than two participants.
            // Otherwise 1280x720 is requested.
            if (videoManager.getParticipants().size() > 2 && videoManager.getLocalRoleType() == RoleType.FACE_TO_FACE) {
                videoManager.setPreferredResolutionForStream(streamId, 320, 240);
            } else {
                videoManager.setPreferredResolutionForStream(streamId, 1280, 720);
            }
        }
    }

    /************************************
     * PUBLIC METHODS
     ***********************************/

    /**
     * Gets participant render info for a range of participants
     *
     * @param start Start position in the list of participants
     * @param end   End position in the list of participants
     */
    public List<ParticipantRenderInfo> selectParticipants(int start, int end) {
        // The range is kept after this call, so later join and change events use it in
        // shouldSubscribeVideo.
        this.startPosition = start;
        this.endPosition = end;

        List<StateParticipant> participants = videoManager.getParticipants();
        return buildParticipantViews(participants);
    }

    /**
     * Helper and receiver get audio and video at 1280x720. Everyone else gets audio only, with
     * video unsubscribed.
     */
    public void resetSubscriptions() {
        // Reset range
        this.startPosition = 0;
        this.endPosition = 3;

        for (StateParticipant participant : videoManager.getRemoteParticipants()) {
            // subscribe audio and video for receiver or helper. UI will handle rendering thumbnails
            if (participant.getParticipantId().equals(videoManager.getReceiverId()) || participant.getParticipantId().equals(videoManager.getHelperId())) {
                // subscribe to audio and video for HELPER or RECEIVER
                videoManager.subscribeToAudioStream(participant.getOpenTokStreamId());
                videoManager.subscribeToVideoStream(participant);
                videoManager.setPreferredResolutionForStream(participant.getOpenTokStreamId(), 1280, 720);
            }
            // subscribe audio only for all others users
            else {
                videoManager.subscribeToAudioStream(participant.getOpenTokStreamId());
                videoManager.unSubscribeFromVideoStream(participant.getOpenTokStreamId());
            }
        }
    }

    public void onParticipantAudioChanged(String streamId) {
        subscribeAudio(streamId);
    }

    /**
     * Both calls do nothing for a stream id that no remote participant owns.
     */
    public void onParticipantJoined(String streamId) {
        subscribeAudio(streamId);
        subscribeVideo(streamId);
    }

    public void onParticipantChanged(String streamId) {
        subscribeAudio(streamId);
        subscribeVideo(streamId);
    }
}
