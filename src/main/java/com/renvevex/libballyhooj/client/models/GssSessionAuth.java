/*
 * An immutable pair of a GSS token and a server. getToken returns the GSS token, so the object can
 * be used wherever a HasToken is expected.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.HasToken;

public class GssSessionAuth implements HasToken {
    private final String gssServer;
    private final String gssToken;

    public GssSessionAuth(String gssToken, String gssServer) {
        this.gssToken = gssToken;
        this.gssServer = gssServer;
    }

    public String getGssToken() {
        return this.gssToken;
    }

    public String getGssServer() {
        return this.gssServer;
    }

    @Override // com.renvevex.libballyhooj.model.HasToken
    public String getToken() {
        return getGssToken();
    }
}
