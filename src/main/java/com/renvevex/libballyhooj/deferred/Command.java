/*
 * Runs one block of work on the given executor through an Android deferred manager and hands its
 * outcome to this package's Deferred, so callers chain their callbacks without touching the
 * manager.
 */
package com.renvevex.libballyhooj.deferred;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import org.jdeferred2.android.AndroidDeferredManager;
import org.jdeferred2.android.DeferredAsyncTask;

public class Command<T> {
  private AndroidDeferredManager manager;

  public Command(ExecutorService executor) {
    this.manager = new AndroidDeferredManager(executor);
  }

  public Deferred submit(BasicBlock<T> target) {
    Deferred deferred = new Deferred();
    // The task's result or failure is forwarded into the fresh Deferred, which is returned at
    // once, before the task has finished.
    manager.when(new ChainedAsyncTask<>(target)).then(result -> deferred.resolve(result), result -> deferred.reject(result));
    return deferred;
  }

  public static class ChainedAsyncTask<T> extends DeferredAsyncTask<Void, Void, T> {
    public WeakReference<BasicBlock<T>> blockRef;
    /** Keeps the block reachable until its task has run: blockRef alone lets a collection drop it first. */
    private final BasicBlock<T> block;
    public ChainedAsyncTask(BasicBlock<T> block) {
      this.block = block;
      this.blockRef = new WeakReference<>(block);
    }

    @Override
    public T doInBackgroundSafe(Void... params) throws Exception {
      BasicBlock<T> target = this.blockRef.get();
      if (target == null) {
        throw new Exception("Failed to execute command.");
      }
      return target.run();
    }
  }

}
