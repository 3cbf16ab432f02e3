/*
 * Defines the base of a state pattern for a Galdr client's video-session flow: each States
 * constant holds one instance of a concrete state, and the client moves between them through
 * setClientState. Each event handler here only logs by default, except leaveVideoSession and
 * onSessionVideoRequestDeclined, which can return the client to NO_ACTIVE_SESSION, and
 * checkIncomingVideoRequest, which can auto-decline a request. The client field must be set
 * through setHlGaldrClient before those handlers run, since they dereference it.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import android.text.TextUtils;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public abstract class HLGaldrClientState {
    public HLGaldrClient client;

    /**
     * Each constant builds its state object once when the enum is initialised, so getState returns
     * the same instance every time; note that WAITING_FOR_VIDEO holds a ReadyForVideo instance.
     */
    public enum States {
        NO_ACTIVE_SESSION(new NoActiveSession()),
        WAITING_FOR_SESSION_CREATED(new WaitingForSessionCreated()),
        HAS_ACTIVE_SESSION(new HasActiveSession()),
        WAITING_FOR_VIDEO_REQUESTED(new WaitingForVideoRequested()),
        SENT_VIDEO_REQUEST(new SentVideoRequest()),
        RECEIVED_VIDEO_REQUEST(new ReceivedVideoRequest()),
        WAITING_FOR_ACCEPT(new WaitingForAccept()),
        WAITING_FOR_DECLINE(new WaitingForDecline()),
        WAITING_FOR_VIDEO(new ReadyForVideo());

        private final HLGaldrClientState state;

        States(HLGaldrClientState _state) {
            state = _state;
        }

        public HLGaldrClientState getState() {
            return state;
        }

        /**
         * Defers to the state's equals, which matches on runtime class, so any instance of the
         * same subclass counts as equal; the leading == also makes two nulls equal.
         */
        public boolean isEqualTo(HLGaldrClientState other) {
            return state == other || (state != null && state.equals(other));
        }
    }

    /**
     * Two states are equal exactly when they share a runtime class, so a state object has no
     * identity beyond its type; hashCode uses the class hash to stay consistent with this.
     */
    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj != null && obj.getClass() == this.getClass());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    /**
     * Stores the client the handlers act on; since each States constant holds one instance, that
     * instance keeps whichever client was set last.
     */
    public void setHlGaldrClient(HLGaldrClient _client) {
        client = _client;
    }

    public void acceptVideoRequest(AcceptVideoRequestEvent event) {
        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": acceptVideoRequest");
    }
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        Timber.d("andr-2086 >>>>>>> " + getClass().getSimpleName() + ": cancelVideoRequest");
    }
    public void connectToCallRollover(int callId, int rolloverSessionId) {
        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": connectToCallRollover");
    }
    public void connectToHelpSpace(ConnectToHelpSpaceEvent event) {
        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": connectToHelpSpace");
    }
    public void declineVideoRequest(DeclineVideoRequestEvent event) {
        Timber.d("^^^^ >>>>>>> " + getClass().getSimpleName() + ": declineVideoRequest");
    }
    /**
     * Default for every state that does not override it: it logs and moves the client to
     * NO_ACTIVE_SESSION, without reading the event's end reason.
     */
    public void leaveVideoSession(LeaveVideoSessionEvent event) {
        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": leaveVideoSession");
        client.setClientState(States.NO_ACTIVE_SESSION.getState());
    }
    public void onCallReady() {
        Timber.d(">>>>>> " + getClass().getSimpleName() + ": onCallReady");
    }
    public void onParticipantRejected(ParticipantRejectedEvent event) {
        Timber.d(">>>>>> " + getClass().getSimpleName() + ": onParticipantRejected");
    }
    public void onSessionVideoRequestAccepted(SessionVideoRequestAcceptedEvent rollover) {
        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": onSessionVideoRequestAccepted");
    }
    public void onSessionVideoRequestCanceled(SessionVideoRequestCanceledEvent event) {
        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": onSessionVideoRequestCanceled");
    }
    public void onSessionVideoRequestDeclined(SessionVideoRequestDeclinedEvent declined) {
        Timber.d("%s: onSessionVideoRequestDeclined", getClass().getSimpleName());
        // Acts only when there is an active call whose session id equals the decline's session id,
        // compared with TextUtils.equals so two null ids also match; a decline for another session
        // is ignored apart from the log line.
        if (client.getActiveGaldrCallEntryInfo() != null && TextUtils.equals(declined.getGaldrSessionId(), client.getActiveGaldrCallEntryInfo().getSessionId())) {
            // Order matters here: leave the video session with RECEIVER_DECLINED, then post the
            // decline with the active entry info, reason and message, and only then reset the
            // client to NO_ACTIVE_SESSION.
            HLGssVideoManager.getInstance().leaveVideoSessionFromApp(CallEndReason.RECEIVER_DECLINED);

            EventBus.getDefault().post(new OnSessionVideoRequestDeclinedBallyhooEvent(client.getActiveGaldrCallEntryInfo(), declined.getReason(), declined.getMessage()));

            client.setClientState(States.NO_ACTIVE_SESSION.getState());
        }
    }
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        Timber.d("andr-2090 >>>>>>> " + getClass().getSimpleName() + ": onVideoRequestReceived");
    }
    public void sendVideoRequest(String contactToken) {
        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": sendVideoRequest");
    }
    public void startVideoSession(StartVideoSessionEvent startVideoSessionEvent) {
        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": startVideoSession");
    }

    /**
     * Filters an incoming video request against the current call: a request from the client's own
     * id is ignored, one from anyone other than the active call's contact is auto-declined as
     * CALL_BUSY, and one from the active call's contact gets no action here.
     */
    public void checkIncomingVideoRequest(HLVideoEntryInfo hlVideoEntryInfo) {
        // A null entry info turns requester id, token and request id into empty strings instead of
        // throwing, so the checks below still run.
        Serializable requesterId = hlVideoEntryInfo != null ? hlVideoEntryInfo.getContactId() : "";
        String contactToken = hlVideoEntryInfo != null ? hlVideoEntryInfo.getSessionToken() : "";
        String reqId = hlVideoEntryInfo != null ? hlVideoEntryInfo.getRequestId() : "";

        // The client id is compared in String form, so a requester id "42" matches client id 42; a
        // requester that is neither self nor the active call's contact is declined with the
        // entry's session token, request id and an empty message.
        if(requesterId.equals(String.valueOf(client.getId()))){
            /* ignore an incoming video request from the same userId */
            Timber.d("clientSessionVideoRequested: receive video request from self");
        }else if(!requesterId.equals(client.getActiveGaldrCallEntryInfo().getContactId())) {
            /* auto-decline the request
             * if the requester is not the contact of the active call, automatically decline the request with reason CALL_BUSY
             **/
            client.declineSessionVideoRequest(contactToken, reqId, NoAnswerReason.CALL_BUSY,"");
        }
    }
}
