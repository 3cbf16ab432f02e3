/*
 * Accept and decline each move to a waiting state before their request. The server's reply then
 * goes to WaitingForAccept or WaitingForDecline with the entry taken from the event. Cancel and
 * accept notices from the server end the ringing only through endIfActive, which WaitingForAccept
 * also uses.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import android.text.TextUtils;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * An incoming call rings: it is accepted or declined here (the callee's timer declines it), or
 * it ends when the caller cancels or another device of this user answers.
 */
public class ReceivedVideoRequest extends HLGaldrClientState {

    @Override
    public void acceptVideoRequest(AcceptVideoRequestEvent event) {
        final HLGaldrClient galdrClient = client;
        final HLVideoEntryInfo entry = event.getGaldrVideoEntryInfo();
        // Switching first means that a cancel arriving while the accept is in flight is handled by
        // WaitingForAccept.
        galdrClient.setClientState(States.WAITING_FOR_ACCEPT.getState());
        galdrClient.acceptSessionVideoRequest(entry.getSessionToken(), entry.getRequestId()).addBlocks(
                auth -> WaitingForAccept.onAccepted(galdrClient, entry),
                e -> WaitingForAccept.onAcceptFailed(galdrClient, entry, e));
    }

    @Override
    public void declineVideoRequest(DeclineVideoRequestEvent event) {
        final HLGaldrClient galdrClient = client;
        final HLVideoEntryInfo entry = event.getGaldrVideoEntryInfo();
        galdrClient.setClientState(States.WAITING_FOR_DECLINE.getState());
        // Success and failure both end in onDeclined; failure only adds the error. The event's
        // reason goes both to the server and into the posted event.
        galdrClient.declineSessionVideoRequest(entry.getSessionToken(), entry.getRequestId(), event.getReason(), "").addBlocks(
                result -> WaitingForDecline.onDeclined(galdrClient, entry, event.getReason(), null),
                e -> WaitingForDecline.onDeclined(galdrClient, entry, event.getReason(), e));
    }

    @Override
    public void onSessionVideoRequestCanceled(SessionVideoRequestCanceledEvent event) {
        endIfActive(client, event.getGaldrSessionId());
    }

    /**
     * Handled exactly like a cancel: the ringing ends only if the session matches.
     */
    @Override
    public void onSessionVideoRequestAccepted(SessionVideoRequestAcceptedEvent accepted) {
        endIfActive(client, accepted.getGaldrSessionId());
    }

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        checkIncomingVideoRequest(hlVideoEntryInfo);
    }

    /**
     * Ends the call only when the session id matches the active entry's. Notices for other
     * sessions, or notices that arrive with no active entry, change nothing. TextUtils.equals
     * treats two nulls as equal.
     */
    static void endIfActive(HLGaldrClient galdrClient, String galdrSessionId) {
        HLVideoEntryInfo entry = galdrClient.getActiveGaldrCallEntryInfo();
        if (entry != null && TextUtils.equals(galdrSessionId, entry.getSessionId())) {
            EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(entry));
            galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
        }
    }
}
