/*
 * Wraps one SessionArTrackingStatus value, stored in a final field by the constructor and returned
 * unchanged by the getter. The argument is not checked for null.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;

public class SessionArTrackingStatusChangedEvent {

    private final SessionArTrackingStatus sessionArTrackingStatus;

    public SessionArTrackingStatusChangedEvent(SessionArTrackingStatus sessionArTrackingStatus) {
        this.sessionArTrackingStatus = sessionArTrackingStatus;
    }

    public SessionArTrackingStatus getSessionArTrackingStatus() {
        return sessionArTrackingStatus;
    }

}
