/*
 * Holds one string and, on eb, passes it with the throwable to Client._lambda$getDefaultErrback$0,
 * returning that result. Both onFail overloads defer to the matching Errback$_CC.$default$onFail
 * helpers.
 */
package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.Errback$_CC;

public final /* synthetic */ class DefaultErrbackLambda implements Errback {
    public final String f$0;

    @Override // com.renvevex.libballyhooj.deferred.Errback
    public final Object eb(Throwable th) throws Exception {
        return Client._lambda$getDefaultErrback$0(this.f$0, th);
    }

    @Override
    public void onFail(Object o) {
        Errback$_CC.$default$onFail(this, o);
    }

    @Override
    public void onFail(Throwable th) {
        Errback$_CC.$default$onFail(this, th);
    }

    public /* synthetic */ DefaultErrbackLambda(String str) {
        this.f$0 = str;
    }
}
