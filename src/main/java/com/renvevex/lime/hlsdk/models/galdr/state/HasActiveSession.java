/*
 * sendVideoRequest moves to WAITING_FOR_VIDEO_REQUESTED and then sends the request. The reply,
 * success or failure, goes to WaitingForVideoRequested together with the entry captured here. A
 * cancel in this state only posts the canceled event and returns to NO_ACTIVE_SESSION.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The outgoing call's Galdr session exists; the video request to the other side goes next.
 */
public class HasActiveSession extends HLGaldrClientState {

    @Override
    public void sendVideoRequest(String contactToken) {
        final HLGaldrClient galdrClient = client;
        // The entry is captured before sending, so the callbacks get this call's entry and not
        // whichever entry is active when the reply arrives.
        final HLVideoEntryInfo entry = galdrClient.getActiveGaldrCallEntryInfo();
        // The state changes before the request goes out, so anything that happens after the send
        // already sees WAITING_FOR_VIDEO_REQUESTED.
        galdrClient.setClientState(States.WAITING_FOR_VIDEO_REQUESTED.getState());
        galdrClient.sendSessionVideoRequest(contactToken).addBlocks(
                (RequestInfo info) -> WaitingForVideoRequested.onVideoRequestSent(galdrClient, entry, info.getRequestId()),
                e -> WaitingForVideoRequested.onVideoRequestFailed(galdrClient, entry, e));
    }

    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(event));
        client.setClientState(States.NO_ACTIVE_SESSION.getState());
    }

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        checkIncomingVideoRequest(hlVideoEntryInfo);
    }
}
