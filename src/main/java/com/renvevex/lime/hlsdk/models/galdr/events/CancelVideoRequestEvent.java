package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

public class CancelVideoRequestEvent extends HLSessionEvent {

    /**
     * True only when the event was built with isTimeout set.
     */
    private final boolean timeout;

    /**
     * Defaults to a cancel that is not caused by a timeout.
     */
    public CancelVideoRequestEvent(HLVideoEntryInfo callEntryInfo) {
        this(callEntryInfo, false);
    }

    public CancelVideoRequestEvent(HLVideoEntryInfo callEntryInfo, boolean isTimeout) {
        super(callEntryInfo);
        this.timeout = isTimeout;
    }

    /**
     * Return a flag whether this cancel is due to a timeout
     *
     * @return boolean flag for timeout
     */
    public boolean isTimeout() {
        return this.timeout;
    }
}
