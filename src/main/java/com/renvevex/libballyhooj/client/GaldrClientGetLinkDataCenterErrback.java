/*
 * Adapts a failure handler that belongs to one GaldrClient to the Errback interface. eb passes the
 * Throwable to that client's _lambda$getLinkDataCenter$65$GaldrClient method and returns its
 * result, while both onFail overloads defer to the interface's shared default behaviour.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.Errback$_CC;

public final class GaldrClientGetLinkDataCenterErrback implements Errback {
    public final GaldrClient client;

    public GaldrClientGetLinkDataCenterErrback(GaldrClient client) {
        this.client = client;
    }

    @Override // com.renvevex.libballyhooj.deferred.Errback
    public final Object eb(Throwable th) throws Exception {
        return this.client._lambda$getLinkDataCenter$65$GaldrClient(th);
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
