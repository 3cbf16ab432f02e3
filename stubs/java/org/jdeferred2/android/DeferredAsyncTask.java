// Stand-in for jdeferred's Android DeferredAsyncTask (version 2 is on no registry): a task whose
// doInBackgroundSafe runs on an executor and settles the task's promise.
package org.jdeferred2.android;

import org.jdeferred2.impl.DeferredObject;

public abstract class DeferredAsyncTask<Params, Progress, Result> {
    final DeferredObject<Result, Throwable, Progress> deferred = new DeferredObject<>();

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackgroundSafe(Params... params) throws Exception;
}
