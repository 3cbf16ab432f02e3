/*
 * State of HLGaldrClient between sending a video request and getting its request id back. The
 * static onVideoRequestSent and onVideoRequestFailed handle the outcome of the send. Both compare
 * the client's active entry with the entry that was sent, by identity. This way a reply for an
 * entry that is no longer active is handled apart from the current call.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The video request is on its way; its request id comes with the reply. A cancel meanwhile ends
 * the call at once, and the request is withdrawn when its id is known.
 */
public class WaitingForVideoRequested extends HLGaldrClientState {

    /**
     * Ends the call locally without waiting for the request id: it posts the cancel event and goes
     * straight to NO_ACTIVE_SESSION.
     */
    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(event));
        client.setClientState(States.NO_ACTIVE_SESSION.getState());
    }

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        checkIncomingVideoRequest(hlVideoEntryInfo);
    }

    static Object onVideoRequestSent(HLGaldrClient galdrClient, HLVideoEntryInfo entry, String requestId) {
        entry.setRequestId(requestId);
        // Reference comparison. If another entry, or none, is active now, the freshly received id
        // is used to withdraw the request on the server, and that call's result is returned
        // instead of true.
        if (galdrClient.getActiveGaldrCallEntryInfo() != entry) {
            return galdrClient.cancelVideoSessionRequest(entry.getSessionToken(), requestId);
        }
        galdrClient.startCallTimerOutgoing(entry.getSessionId());
        galdrClient.setClientState(States.SENT_VIDEO_REQUEST.getState());
        return true;
    }

    static Object onVideoRequestFailed(HLGaldrClient galdrClient, HLVideoEntryInfo entry, Throwable error) {
        // A failure for an entry that is no longer active only returns the error, with no event
        // and no state change.
        if (galdrClient.getActiveGaldrCallEntryInfo() == entry) {
            EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(entry, error));
            galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
        }
        return error;
    }
}
