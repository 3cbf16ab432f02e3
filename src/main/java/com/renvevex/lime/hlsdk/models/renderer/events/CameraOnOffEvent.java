/*
 * Carries two immutable flags: whether the camera event is local and whether the camera is on.
 */
package com.renvevex.lime.hlsdk.models.renderer.events;

public class CameraOnOffEvent {
    private final boolean local;
    private final boolean on;
    /**
     * Defaults to a local camera that is off.
     */
    public CameraOnOffEvent() {
        this(true, false);
    }
    public CameraOnOffEvent(boolean isLocal, boolean on) {
        this.local = isLocal;
        this.on = on;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isOn() {
        return on;
    }
}
