package com.renvevex.libballyhooj.gss.models;

/**
 * A direct stream of a GSS channel: its id and join token, and the message token that joining it
 * gives.
 */
public class RelayingStreamConfig {
    public final String streamId;
    public final String connToken;
    public String msgToken;

    public RelayingStreamConfig(String streamId, String connToken, String channelName) {
        this.streamId = streamId;
        this.connToken = connToken;
    }
}
