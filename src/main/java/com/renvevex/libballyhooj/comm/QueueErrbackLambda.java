/*
 * Binds one blocking queue. eb hands that queue and the throwable to Client.putError and returns
 * its result, and onFail(Throwable) uses the Errback interface's default behaviour.
 */
package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.deferred.Errback;

import java.util.concurrent.BlockingQueue;

public final /* synthetic */ class QueueErrbackLambda implements Errback {
    public final BlockingQueue f$0;

    @Override // com.renvevex.libballyhooj.deferred.Errback
    public final Object eb(Throwable th) throws Exception {
        return Client.putError(this.f$0, th);
    }

    @Override
    public void onFail(Throwable th) {
        Errback.super.onFail(th);
    }

    public /* synthetic */ QueueErrbackLambda(BlockingQueue blockingQueue) {
        this.f$0 = blockingQueue;
    }
}
