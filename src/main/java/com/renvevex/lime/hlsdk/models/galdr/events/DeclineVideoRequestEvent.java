/*
 * Pairs a video entry's info, kept by the session-event base class, with the no-answer reason for
 * declining it; the reason is set only in the constructor.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

public class DeclineVideoRequestEvent extends HLSessionEvent {

    private NoAnswerReason reason;

    public DeclineVideoRequestEvent(HLVideoEntryInfo callEntryInfo, NoAnswerReason reason) {
        super(callEntryInfo);
        this.reason = reason;
    }

    public NoAnswerReason getReason() {
        return reason;
    }
}
