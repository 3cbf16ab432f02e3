/*
 * Receives the outcome of the session creation begun in NoActiveSession. onSessionCreated acts
 * only while the state is still WAITING_FOR_SESSION_CREATED: it builds and stores the entry, posts
 * the created event and moves to HAS_ACTIVE_SESSION. It then calls sendVideoRequest on that state
 * with the session token. onSessionFailed likewise returns to idle only if the state has not
 * changed meanwhile.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.VideoEntryInfoBuilder;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * An outgoing call waits for its Galdr session. A cancel or leave meanwhile returns to
 * NO_ACTIVE_SESSION, and the session that arrives later is then left alone.
 */
public class WaitingForSessionCreated extends HLGaldrClientState {

    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        client.setClientState(States.NO_ACTIVE_SESSION.getState());
    }

    static Object onSessionCreated(HLGaldrClient galdrClient, VideoEntryInfoBuilder builder) {
        if (!States.WAITING_FOR_SESSION_CREATED.isEqualTo(galdrClient.getClientState())) {
            return false;
        }
        HLVideoEntryInfo entry = builder.build();
        galdrClient.setActiveGaldrCallEntryInfo(entry);
        EventBus.getDefault().post(new OnSessionCreatedBallyhooEvent(entry));
        galdrClient.setClientState(States.HAS_ACTIVE_SESSION.getState());
        // Called on the new state object and not on this class, so HasActiveSession's
        // sendVideoRequest sends the request.
        galdrClient.getClientState().sendVideoRequest(entry.getSessionToken());
        return true;
    }

    static Object onSessionFailed(HLGaldrClient galdrClient, Throwable error) {
        if (States.WAITING_FOR_SESSION_CREATED.isEqualTo(galdrClient.getClientState())) {
            galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
        }
        return error;
    }
}
