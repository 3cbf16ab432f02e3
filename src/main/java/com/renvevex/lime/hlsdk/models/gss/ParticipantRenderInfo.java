/*
 * Bundles a participant with the stream id and View used to draw it. It is built from a View and
 * stream id with no participant, or from a StateParticipant, in which case
 * StreamSubscriptionManager later sets streamId and streamView once it finds a matching stream.
 * The getters return an empty string while no participant is attached.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.text.TextUtils;
import android.view.View;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * Information required to display a participant on screen
 */
@SuppressWarnings("unused")
public class ParticipantRenderInfo {

    public String streamId;
    public View streamView;
    public StateParticipant participant;

    public ParticipantRenderInfo(View view, String streamId) {
        streamView = view;
        this.streamId = streamId;
    }

    public ParticipantRenderInfo(StateParticipant participant) {
        this.participant = participant;

        // streamId stays null if the participant has none yet, and streamView is null after this
        // constructor.
        if(participant.getOpenTokStreamId() != null) {
            streamId = participant.getOpenTokStreamId();
        }

    }

    public String getAvatarColor() {
        if (participant != null) {
            return participant.getAvatarColor();
        }
        return "";
    }

    public String getAvatarUrl() {
        if (participant != null) {
            return participant.getAvatarUrl();
        }
        return "";
    }

    public String getName2() {
        if (participant != null) {
            return participant.getName();
        }
        return "";
    }

    public String getParticipantId() {
        if (participant != null) {
            return participant.getParticipantId();
        }
        return "";
    }

    public View getStreamView() {
        return streamView;
    }

    public String getUserInitials() {
        if (participant != null) {
            return participant.getUserInitials();
        }
        return "";
    }

    public boolean isRenderable() {
        // TextUtils.equals treats two nulls as equal, so matching ids alone are not enough.
        // Example: with stream "s1" on both sides, the result is true only once streamView is set.
        return (participant != null) && TextUtils.equals(participant.getOpenTokStreamId(), streamId) && (streamView != null);
    }

    @Override
    public String toString() {
        // Fields are printed as "NULL" when no participant is attached.
        String participantName = "NULL";
        String mirrorX = "NULL";
        String mirrorY = "NULL";
        if (participant != null) {
            participantName = participant.getName();
            mirrorX = String.valueOf(participant.isMirrorX());
            mirrorY = String.valueOf(participant.isMirrorY());
        }

        return "andrsdk-393 " + getClass().getName() + "@" + Integer.toHexString(hashCode()) + "\n" +
                "participantName: " + participantName + "\n" +
                "mirrorX: " + mirrorX + "\n" +
                "mirrorY: " + mirrorY + "\n" +
                "streamId: " + streamId + "\n" +
                "streamView: " + streamView;
    }
}
