/*
 * Immutable holder of the data delivered when a session is ready: the OpenTok session id and
 * token, the state schema, the GssSessionState and its revision. It is passed to
 * GssClientDelegate.gssSessionReady.
 */
package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

public class GssSessionReadyInfo {

    private final String openTokSessionId;
    private final String openTokToken;
    private final Integer schema;
    private final GssSessionState state;
    private final Integer revision;

    public GssSessionReadyInfo(String openTokSessionId, String openTokToken, Integer schema, GssSessionState state, Integer revision) {
        this.openTokSessionId = openTokSessionId;
        this.openTokToken = openTokToken;
        this.schema = schema;
        this.state = state;
        this.revision = revision;
    }

    public String getOpenTokSessionId() {
        return openTokSessionId;
    }

    public String getOpenTokToken() {
        return openTokToken;
    }

    public Integer getRevision() {
        return revision;
    }

    public Integer getSchema() {
        return schema;
    }

    public GssSessionState getState() {
        return state;
    }
}
