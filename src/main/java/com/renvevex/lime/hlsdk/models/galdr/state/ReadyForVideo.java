package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;

/**
 * Both sides agreed (or the app started the call itself): the video call runs until it is left.
 * Other callers meanwhile are told the line is busy.
 */
public class ReadyForVideo extends HLGaldrClientState {

    @Override
    public void leaveVideoSession(LeaveVideoSessionEvent event) {
        HLVideoEntryInfo entry = event.getGaldrVideoEntryInfo();
        if (entry != null) {
            client.leaveSession(entry.getSessionToken());
        }
        client.setClientState(States.NO_ACTIVE_SESSION.getState());
    }

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        if (client.getActiveGaldrCallEntryInfo() != null) {
            checkIncomingVideoRequest(hlVideoEntryInfo);
        } else {
            client.declineSessionVideoRequest(hlVideoEntryInfo.getSessionToken(), hlVideoEntryInfo.getRequestId(), NoAnswerReason.CALL_BUSY, "");
        }
    }
}
