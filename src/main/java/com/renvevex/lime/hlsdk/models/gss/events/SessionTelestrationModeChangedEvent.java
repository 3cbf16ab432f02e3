/*
 * Wraps one SessionTelestrationMode value, stored in a final field by the constructor and returned
 * unchanged by the getter. The argument is not checked for null.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

public class SessionTelestrationModeChangedEvent {

    private final SessionTelestrationMode sessionTelestrationMode;

    public SessionTelestrationModeChangedEvent(SessionTelestrationMode sessionTelestrationMode) {
        this.sessionTelestrationMode = sessionTelestrationMode;
    }

    public SessionTelestrationMode getSessionTelestrationMode() {
        return sessionTelestrationMode;
    }

}
