/*
 * Records a rejection: participant, session and user ids, a callee name and a RejectedReason, all
 * final and set once.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.RejectedReason;

public class ParticipantRejectedEvent {

    private final String userId;
    private final String participantId;
    private final String sessionId;
    private final String calleeName;
    private final RejectedReason reason;

    // The third argument is accepted but not stored.
    public ParticipantRejectedEvent(String participantId, String sessionId, String socketSessionId, RejectedReason reason, String userId, String calleeName) {
        this.userId = userId;
        this.participantId = participantId;
        this.sessionId = sessionId;
        this.reason = reason;
        this.calleeName = calleeName;
    }

    public String getCalleeName() {
        return calleeName;
    }

    public String getParticipantId() {
        return participantId;
    }

    public RejectedReason getReason() {
        return reason;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

}
