/*
 * Immutable pairing of a GssSessionAuth with a request id string, exposed as getGssSessionAuth()
 * and getRequestId().
 */
package com.renvevex.libballyhooj.client.models;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(prefix = "m")
public class RequestInfo {
    private final GssSessionAuth mGssSessionAuth;
    private final String mRequestId;

    public RequestInfo(GssSessionAuth gssSessionAuth, String requestId) {
        mGssSessionAuth = gssSessionAuth;
        mRequestId = requestId;
    }
}
