/*
 * Immutable pairing of a GssSessionAuth and a GaldrSession; the constructor takes them in the
 * reverse of field order.
 */
package com.renvevex.libballyhooj.client.models;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(prefix = "m")
public class SessionAuth {
    private final GaldrSession mGaldrSession;
    private final GssSessionAuth mGssSessionAuth;

    public SessionAuth(GssSessionAuth gssSessionAuth, GaldrSession galdrSession) {
        mGssSessionAuth = gssSessionAuth;
        mGaldrSession = galdrSession;
    }
}
