/*
 * Errback tied to one GssClient and one stream id. On failure it passes that id and the Throwable
 * to onLeaveDirectStreamError and returns that call's result.
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class LeaveDirectStreamRecovery implements Errback {
    public final GssClient gssClient;
    public final String streamId;

    public LeaveDirectStreamRecovery(GssClient gssClient, String streamId) {
        this.gssClient = gssClient;
        this.streamId = streamId;
    }

    @Override // com.renvevex.libballyhooj.deferred.Errback
    public Object eb(Throwable th) throws Exception {
        return this.gssClient.onLeaveDirectStreamError(this.streamId, th);
    }
}
