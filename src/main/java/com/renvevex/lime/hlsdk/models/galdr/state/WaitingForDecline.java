/*
 * onDeclined runs on both outcomes of the decline request. It posts the declined event every time,
 * even for an entry that is no longer active, but returns to NO_ACTIVE_SESSION only while that
 * entry is still the active one.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;

import org.greenrobot.eventbus.EventBus;

/**
 * The decline is on its way to the server; the call is over whatever it answers.
 */
public class WaitingForDecline extends HLGaldrClientState {

    static Object onDeclined(HLGaldrClient galdrClient, HLVideoEntryInfo entry, NoAnswerReason reason, Throwable error) {
        EventBus.getDefault().post(new OnSessionVideoRequestDeclinedBallyhooEvent(entry, error, reason, null));
        if (galdrClient.getActiveGaldrCallEntryInfo() == entry) {
            galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
        }
        return true;
    }
}
