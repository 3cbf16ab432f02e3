/*
 * Errback holding only a session key. On failure it passes the key and the Throwable to the static
 * GssClient.onRelayingPingError and returns its result.
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class SendRelayingPingsRecovery implements Errback {
    public final String sessionKey;

    public SendRelayingPingsRecovery(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override // com.renvevex.libballyhooj.deferred.Errback
    public Object eb(Throwable th) throws Exception {
        return GssClient.onRelayingPingError(this.sessionKey, th);
    }
}
