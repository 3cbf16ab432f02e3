/*
 * Starts calls from idle. For outgoing calls, startVideoSession and connectToHelpSpace switch to
 * WAITING_FOR_SESSION_CREATED before asking for a session, then hand the session or the failure to
 * WaitingForSessionCreated, which sends the video request. For incoming calls,
 * onVideoRequestReceived stores the entry as the active call and moves to RECEIVED_VIDEO_REQUEST.
 * It then starts the incoming timer and announces the request. On auto-accepting devices it
 * finally accepts through the new state.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.VideoEntryInfoBuilder;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Idle: a call starts here, either outgoing (a Galdr session is created first) or incoming.
 */
public class NoActiveSession extends HLGaldrClientState {

    @Override
    public void startVideoSession(StartVideoSessionEvent event) {
        final HLGaldrClient galdrClient = client;
        final BriefContact contact = event.getContact();
        // The entry starts with the contact's name, avatar and id; fromSession adds the session's
        // data once the session exists.
        final VideoEntryInfoBuilder entry = new VideoEntryInfoBuilder(null, null)
                .withName(contact.getName())
                .withAvatarUrl(contact.getAvatarUrl())
                .withId(contact.getId());
        galdrClient.setClientState(States.WAITING_FOR_SESSION_CREATED.getState());
        // A contact token selects createSession. Otherwise the contact id goes through
        // String.valueOf and Integer.parseInt, so an id of 42 becomes the int 42, and an id that
        // is not a decimal int throws NumberFormatException before any request is sent.
        final Deferred created = event.getContactToken() != null
                ? galdrClient.createSession(event.getContactToken())
                : galdrClient.createSessionWithContact(Integer.parseInt(String.valueOf(contact.getId())));
        created.addBlocks((GaldrSession session) -> WaitingForSessionCreated.onSessionCreated(galdrClient, entry.fromSession(session)),
                e -> WaitingForSessionCreated.onSessionFailed(galdrClient, e));
    }

    @Override
    public void connectToHelpSpace(ConnectToHelpSpaceEvent event) {
        final HLGaldrClient galdrClient = client;
        galdrClient.setClientState(States.WAITING_FOR_SESSION_CREATED.getState());
        // Any result that is not a GaldrSession is turned into a failure whose message names the
        // URL, so it takes the same path as a failed request.
        galdrClient.createSessionForHelpSpace(event.getUrl()).addBlocks(result -> {
            if (!(result instanceof GaldrSession)) {
                return WaitingForSessionCreated.onSessionFailed(galdrClient, new Exception("no help space at " + event.getUrl()));
            }
            GaldrSession session = (GaldrSession) result;
            VideoEntryInfoBuilder entry = new VideoEntryInfoBuilder(null, null).fromSession(session);
            // When the session already has another user, that user's details fill the entry;
            // otherwise the entry holds only the session's data.
            if (session.getNextOtherUser(galdrClient.getId()) != null) {
                entry.fromUser(session.getNextOtherUser(galdrClient.getId()));
            }
            return WaitingForSessionCreated.onSessionCreated(galdrClient, entry);
        }, e -> WaitingForSessionCreated.onSessionFailed(galdrClient, e));
    }

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        // A request whose contact id equals this client's own id is ignored. Comparing String
        // forms makes an Integer 7 and a String "7" match.
        if (TextUtils.equals(String.valueOf(hlVideoEntryInfo.getContactId()), String.valueOf(client.getId()))) {
            return;
        }
        final HLGaldrClient galdrClient = client;
        // The entry is stored before the state changes, because the later states compare incoming
        // notices and replies with the active entry.
        galdrClient.setActiveGaldrCallEntryInfo(hlVideoEntryInfo);
        galdrClient.setClientState(States.RECEIVED_VIDEO_REQUEST.getState());
        galdrClient.startCallTimerIncoming(hlVideoEntryInfo.getSessionId());
        EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(hlVideoEntryInfo));
        // Auto-accept goes through getClientState and not through this object, so
        // RECEIVED_VIDEO_REQUEST's acceptVideoRequest handles it, and only after the request event
        // has been posted.
        if (DeviceProfileFactory.getInstance().getDeviceProfile().isAutoAcceptIncomingCalls()) {
            galdrClient.getClientState().acceptVideoRequest(new AcceptVideoRequestEvent(hlVideoEntryInfo));
        }
    }
}
