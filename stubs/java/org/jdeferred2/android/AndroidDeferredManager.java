// Stand-in for jdeferred's AndroidDeferredManager (version 2 is on no registry): runs a
// DeferredAsyncTask on the executor and settles its promise on the main thread.
package org.jdeferred2.android;

import android.os.Handler;
import android.os.Looper;

import org.jdeferred2.Promise;

import java.util.concurrent.ExecutorService;

public class AndroidDeferredManager {
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AndroidDeferredManager(ExecutorService executor) {
        this.executor = executor;
    }

    public <Progress, Result> Promise<Result, Throwable, Progress> when(
            DeferredAsyncTask<Void, Progress, Result> task) {
        executor.execute(() -> {
            try {
                Result result = task.doInBackgroundSafe();
                mainHandler.post(() -> task.deferred.resolve(result));
            } catch (Throwable e) {
                mainHandler.post(() -> task.deferred.reject(e));
            }
        });
        return task.deferred.promise();
    }
}
