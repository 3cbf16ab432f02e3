/*
 * Adapts a static GaldrClient failure handler to the Errback interface. eb forwards the Throwable
 * to GaldrClient._lambda$searchUser$29 and returns its result, while both onFail overloads use the
 * interface's shared default behaviour.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.Errback$_CC;

public final class GaldrClientSearchUserErrback implements Errback {

    /**
     * Stateless, so this single instance is reused.
     */
    public static final GaldrClientSearchUserErrback INSTANCE = new GaldrClientSearchUserErrback();

    private GaldrClientSearchUserErrback() {
    }

    @Override // com.renvevex.libballyhooj.deferred.Errback
    public final Object eb(Throwable th) throws Exception {
        return GaldrClient._lambda$searchUser$29(th);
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
