package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

import java.util.List;

public final class TelestrationRelayErrback1 implements Errback {
    public final List list;
    public final TelestrationRelay relay;

    /**
     * Stores the raw list reference as given, not a copy, so later changes to it reach onSendError.
     */
    public TelestrationRelayErrback1(TelestrationRelay relay, List list) {
        this.relay = relay;
        this.list = list;
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return this.relay.onSendError(this.list, th);
    }
}
