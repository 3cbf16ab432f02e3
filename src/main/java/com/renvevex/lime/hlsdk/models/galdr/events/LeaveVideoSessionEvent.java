/*
 * Carries the video entry info, through the session-event base class, together with the end reason
 * for leaving; HLGaldrClientState.leaveVideoSession accepts this event and by default resets the
 * client to no active session.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

public class LeaveVideoSessionEvent extends HLSessionEvent {

    private final CallEndReason reason;

    public LeaveVideoSessionEvent(final HLVideoEntryInfo hlVideoEntryInfo, final CallEndReason reason) {
        super(hlVideoEntryInfo);
        this.reason = reason;
    }

    public CallEndReason getReason() {
        return this.reason;
    }
}
