/*
 * An accept notice for the active session posts the accepted event and moves to WAITING_FOR_VIDEO;
 * a notice for another session is ignored. cancelVideoRequest tells the server, posts the cancel
 * and returns to NO_ACTIVE_SESSION.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import android.text.TextUtils;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The other side is being rung: its accept leads to video, its decline (handled by the base
 * class), a cancel or the caller's timer end the call.
 */
public class SentVideoRequest extends HLGaldrClientState {

    @Override
    public void onSessionVideoRequestAccepted(SessionVideoRequestAcceptedEvent accepted) {
        HLVideoEntryInfo entry = client.getActiveGaldrCallEntryInfo();
        if (entry != null && TextUtils.equals(accepted.getGaldrSessionId(), entry.getSessionId())) {
            EventBus.getDefault().post(new OnSessionVideoRequestAcceptedBallyhooEvent(entry));
            client.setClientState(States.WAITING_FOR_VIDEO.getState());
        }
    }

    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        HLVideoEntryInfo entry = event.getGaldrVideoEntryInfo();
        // The server's reply to the cancel is not awaited; the state becomes NO_ACTIVE_SESSION
        // whatever it answers.
        client.cancelVideoSessionRequest(entry.getSessionToken(), entry.getRequestId());
        EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(event));
        client.setClientState(States.NO_ACTIVE_SESSION.getState());
    }

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        checkIncomingVideoRequest(hlVideoEntryInfo);
    }
}
