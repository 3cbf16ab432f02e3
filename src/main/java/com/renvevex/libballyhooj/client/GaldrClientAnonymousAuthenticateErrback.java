/*
 * Adapts one GaldrClient failure handler to the Errback interface. eb hands the Throwable to the
 * static GaldrClient._lambda$anonymousAuthenticate$2 and returns whatever it returns, while both
 * onFail overloads defer to the interface's shared default behaviour.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.Errback$_CC;

public final class GaldrClientAnonymousAuthenticateErrback implements Errback {

    /**
     * The class holds no state, so one shared instance serves every caller.
     */
    public static final GaldrClientAnonymousAuthenticateErrback INSTANCE = new GaldrClientAnonymousAuthenticateErrback();

    private GaldrClientAnonymousAuthenticateErrback() {
    }

    @Override // com.renvevex.libballyhooj.deferred.Errback
    public final Object eb(Throwable th) throws Exception {
        return GaldrClient._lambda$anonymousAuthenticate$2(th);
    }

    @Override
    public void onFail(Object o) {
        Errback$_CC.$default$onFail(this, o);
    }

    @Override
    public void onFail(Throwable th) {
        Errback$_CC.$default$onFail(this, th);
    }
}
