/*
 * Records who declined a video request, in which session, with which request id and message, plus
 * a reason mapped from an integer code. All fields are fixed at construction and only read back
 * through getters; HLGaldrClientState matches getGaldrSessionId against the active call and passes
 * getReason and getMessage on in its own decline event.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

import java.io.Serializable;

public class SessionVideoRequestDeclinedEvent {

    private final Serializable userId;
    private final String galdrSessionId;
    private final String declinerId;
    private final String declinerName;
    private final String requestId;
    private final NoAnswerReason reason;
    private final String message;

    public SessionVideoRequestDeclinedEvent(Serializable userId, String galdrSessionId, String declinerId, String declinerName, String requestId, int declinerReason, String declinerReasonMessage) {
        this.userId = userId;
        this.galdrSessionId = galdrSessionId;
        this.declinerId = declinerId;
        this.declinerName = declinerName;
        this.requestId = requestId;

        // Maps the integer code to a NoAnswerReason: 0 gives CALL_DECLINED, 2 gives
        // CALL_NO_ANSWER_TIMEOUT, 3 gives NO_EXPERTS_AVAILABLE, and every other value, such as 1
        // or -1, falls through to CALL_BUSY.
        switch (declinerReason) {
            case 0:
                this.reason = NoAnswerReason.CALL_DECLINED;
                break;
            case 2:
                this.reason = NoAnswerReason.CALL_NO_ANSWER_TIMEOUT;
                break;
            case 3:
                this.reason = NoAnswerReason.NO_EXPERTS_AVAILABLE;
                break;
            default:
                this.reason = NoAnswerReason.CALL_BUSY;
        }

        this.message = declinerReasonMessage;
    }

    public String getDeclinerId() {
        return declinerId;
    }

    public String getDeclinerName() { return declinerName; }

    public String getGaldrSessionId() {
        return galdrSessionId;
    }

    public String getMessage() {
        return message;
    }

    public NoAnswerReason getReason() {
        return reason;
    }

    public String getRequestId() {
        return requestId;
    }

    public Serializable getUserId() {
        return userId;
    }
}
