package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

/**
 * Stateless, so one INSTANCE covers every use; the error goes to logJoinFailure.
 */
public final class TelestrationRelayErrback2 implements Errback {
    public static final TelestrationRelayErrback2 INSTANCE = new TelestrationRelayErrback2();

    private TelestrationRelayErrback2() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return TelestrationRelay.logJoinFailure(th);
    }
}
