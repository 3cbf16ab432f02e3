/*
 * Carries one boolean AR flag, readable through the public final field or through its getter.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

public class ArEnabledChangedEvent {
    public final boolean arEnabled;

    public ArEnabledChangedEvent(boolean arEnabled) {
        this.arEnabled = arEnabled;
    }

    public boolean isArEnabled() {
        return arEnabled;
    }
}
