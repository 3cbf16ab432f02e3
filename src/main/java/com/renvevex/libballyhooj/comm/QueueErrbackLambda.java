package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.Errback$_CC;

import java.util.concurrent.BlockingQueue;

/**
 * Errback holding the queue given at construction.
 */
public final /* synthetic */ class QueueErrbackLambda implements Errback {
    public final BlockingQueue f$0;

    @Override // com.renvevex.libballyhooj.deferred.Errback
    public final Object eb(Throwable th) {
        return Client$2._lambda$GUQtATqFxqq5FfG5pLZozRg_COQ(this.f$0, th);
    }

    @Override
    public void onFail(Object o) {
        Errback$_CC.$default$onFail(this, o);
    }

    @Override
    public void onFail(Throwable th) {
        Errback$_CC.$default$onFail(this, th);
    }

    public /* synthetic */ QueueErrbackLambda(BlockingQueue blockingQueue) {
        this.f$0 = blockingQueue;
    }
}
