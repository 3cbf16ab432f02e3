/*
 * Holds a single URL for a help-space connection, set once at construction.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

public class ConnectToHelpSpaceEvent {

    private final String url;

    public ConnectToHelpSpaceEvent(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
}
