/*
 * Carries one message string, exposed both as a mutable public field and through a getter.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

public class GssSessionAlertEvent {

    public String message;

    public GssSessionAlertEvent( String _message ) {
        message = _message;
    }

    public String getMessage() {
        return message;
    }

}
