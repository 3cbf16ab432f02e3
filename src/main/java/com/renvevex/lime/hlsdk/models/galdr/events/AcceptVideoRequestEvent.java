/*
 * Carries the info of the video request being accepted, handing it to the session-event base
 * class.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

public class AcceptVideoRequestEvent extends HLSessionEvent {

    public AcceptVideoRequestEvent(HLVideoEntryInfo callEntryInfo) {
        super(callEntryInfo);
    }
}
