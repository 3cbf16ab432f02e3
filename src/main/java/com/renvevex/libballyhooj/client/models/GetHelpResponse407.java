/*
 * An immutable bundle of what a get-help request returns: the request id, the GSS session
 * credentials and the GaldrSession. Values are stored as given, with no null checks.
 */
package com.renvevex.libballyhooj.client.models;

public class GetHelpResponse407 {
    private final GaldrSession galdrSession;
    private final GssSessionAuth gssSessionAuth;
    private final String requestId;

    public GetHelpResponse407(String requestId, GssSessionAuth gssSessionAuth, GaldrSession galdrSession) {
        this.requestId = requestId;
        this.gssSessionAuth = gssSessionAuth;
        this.galdrSession = galdrSession;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public GssSessionAuth getGssSessionAuth() {
        return this.gssSessionAuth;
    }

    public GaldrSession getGaldrSession() {
        return this.galdrSession;
    }
}
