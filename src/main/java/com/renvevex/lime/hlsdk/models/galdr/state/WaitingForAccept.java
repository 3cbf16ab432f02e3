/*
 * The static callbacks run when ReceivedVideoRequest's accept request gets its reply. Each first
 * checks, by reference, that its entry is still the active one. A reply for a call that was
 * cancelled or replaced meanwhile therefore changes nothing.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The accept is on its way to the server; the caller may still cancel.
 */
public class WaitingForAccept extends HLGaldrClientState {

    @Override
    public void onSessionVideoRequestCanceled(SessionVideoRequestCanceledEvent event) {
        ReceivedVideoRequest.endIfActive(client, event.getGaldrSessionId());
    }

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        checkIncomingVideoRequest(hlVideoEntryInfo);
    }

    /**
     * Returns false for an entry that is no longer active, and true after posting the accepted
     * event and moving to WAITING_FOR_VIDEO.
     */
    static Object onAccepted(HLGaldrClient galdrClient, HLVideoEntryInfo entry) {
        if (galdrClient.getActiveGaldrCallEntryInfo() != entry) {
            return false;
        }
        EventBus.getDefault().post(new OnSessionVideoRequestAcceptedBallyhooEvent(entry));
        galdrClient.setClientState(States.WAITING_FOR_VIDEO.getState());
        return true;
    }

    /**
     * A failed accept for the active entry posts the accepted event carrying the error and returns
     * to NO_ACTIVE_SESSION. The error is returned in every case.
     */
    static Object onAcceptFailed(HLGaldrClient galdrClient, HLVideoEntryInfo entry, Throwable error) {
        if (galdrClient.getActiveGaldrCallEntryInfo() == entry) {
            EventBus.getDefault().post(new OnSessionVideoRequestAcceptedBallyhooEvent(entry, error));
            galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
        }
        return error;
    }
}
