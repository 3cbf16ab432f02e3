/*
 * Extends jdeferred's DeferredObject so each callback can transform the value handed to the next,
 * move the rest of the chain onto another Deferred, or turn a failure back into success. Resolved
 * and rejected values wait in two queues: each Callback or Errback polls one value and pushes back
 * its replacement. When a handler returns a Deferred or fails, chainTo moves every later handler
 * onto another Deferred, and done, fail and promise delegate there from then on. Done and fail
 * handlers are registered in pairs, so both lists share indices.
 */
package com.renvevex.libballyhooj.deferred;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

public class Deferred extends DeferredObject<Object, Throwable, Object> {
    /**
     * The identity handlers fill the unused half of a pair: addErrback pairs the errback with
     * IDENTITY_CALLBACK and then(callback) pairs the callback with IDENTITY_ERRBACK, keeping one
     * done and one fail handler at each index.
     */
    private static final Callback IDENTITY_CALLBACK = Deferred::identity;
    private static final Errback IDENTITY_ERRBACK = Deferred::identityThrowable;
    private static final int POLL_TIMEOUT_MS = 100;

    private static Object identity(Object result) throws Exception { return result; }
    private static Object identityThrowable(Throwable result) throws Exception { return result; }

    /**
     * Set only by chainTo, and only while still null; while null this object behaves as a plain
     * DeferredObject.
     */
    private Deferred chained = null;
    /**
     * A queue rather than a field lets runCallback take the current value and put back its
     * successor for the next callback.
     */
    private BlockingQueue<Object> resolved = new LinkedBlockingQueue<>();
    private BlockingQueue<Throwable> rejected = new LinkedBlockingQueue<>();

    public <T> void addBlocks(Callback<T> callback, Errback errback) {
      then(callback, errback);
    }

    public <T> void addCallback(Callback<T> callback) {
      then(callback);
    }

    public void addErrback(Errback errback) {
      then(IDENTITY_CALLBACK, errback);
    }

    @Override
    public Promise<Object, Throwable, Object> done(DoneCallback callback) {
      // Once chained, new registrations go to the chained deferred, so handlers added later still
      // follow the continued chain.
      Deferred chained = this.chained;
      return chained == null ? super.done(callback) : chained.promise().done(callback);
    }

    @Override
    public Promise<Object, Throwable, Object> fail(FailCallback callback) {
      Deferred chained = this.chained;
      return chained == null
          ? super.fail(callback)
          : chained.promise().fail(callback);
    }

    @Override
    public Promise<Object, Throwable, Object> promise() {
      Deferred chained = this.chained;
      return chained == null
          ? super.promise()
          : chained.promise();
    }

    @Override
    public org.jdeferred2.Deferred<Object, Throwable, Object> reject(Throwable result) {
      // The error is queued before super.reject runs the fail handlers, because runErrback reads
      // it from the queue and not from its argument.
      this.rejected.add(result);
      super.reject(result);
      return this;
    }

    @Override
    public org.jdeferred2.Deferred<Object, Throwable, Object> resolve(Object result) {
      // The value is queued before super.resolve runs the done handlers, because runCallback reads
      // it from the queue and not from its argument.
      this.resolved.add(result);
      super.resolve(result);
      return this;
    }

    @Override
    public Promise<Object, Throwable, Object> then(DoneCallback callback) {
      done(callback);
      fail(IDENTITY_ERRBACK);
      return promise();
    }

    @Override
    public Promise<Object, Throwable, Object> then(DoneCallback callback, FailCallback callback1) {
      done(callback);
      fail(callback1);
      return promise();
    }

    @Override
    public void triggerDone(Object resolved) {
      // The loop stops after the handler that set chained, since chainTo has already handed the
      // remaining handlers to the other deferred.
      for (Object object : this.doneCallbacks) {
        triggerDone((DoneCallback) object, resolved);
        if (this.chained != null) {
          break;
        }
      }
      this.doneCallbacks.clear();
    }

    @Override
    public void triggerDone(DoneCallback doneCallback, Object resolved) {
      try {
        // A Callback goes through runCallback and its exception rejects a new chained deferred, so
        // later errbacks receive it; other DoneCallbacks take the library path and their
        // exceptions are only printed.
        if (doneCallback instanceof Callback) {
          runCallback((Callback) doneCallback);
        } else {
          super.triggerDone(doneCallback, resolved);
        }
      } catch (Exception e) {
        if (doneCallback instanceof Callback) {
          rejectChained(e, doneCallback);
        } else {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void triggerFail(Throwable rejected) {
      for (Object object : this.failCallbacks) {
        triggerFail((FailCallback) object, rejected);
        if (this.chained != null) {
          break;
        }
      }
      this.failCallbacks.clear();
    }

    @Override
    public void triggerFail(FailCallback failCallback, Throwable rejected) {
      try {
        if (failCallback instanceof Errback) {
          runErrback((Errback) failCallback);
        } else {
          super.triggerFail(failCallback, rejected);
        }
      } catch (Exception placeHolder) {
        if (failCallback instanceof Errback) {
          rejectChained(placeHolder, failCallback);
        } else {
          placeHolder.printStackTrace();
        }
      }
    }

    // Moves the callbacks in [start, end) over to the chained deferred.
    private void chainCallbacks(int start, int end) {
      Deferred chained = this.chained;
      if (chained == null) {
        return;
      }

      // Both lists are cut at the same indices, which relies on the pairing kept by then,
      // addCallback and addErrback.
      for (DoneCallback callback : this.doneCallbacks.subList(start, end)) {
        chained.done(callback);
      }
      this.doneCallbacks.clear();

      for (FailCallback callback : this.failCallbacks.subList(start, end)) {
        chained.fail(callback);
      }
      this.failCallbacks.clear();
    }

    private void runCallback(Callback callback) throws Exception {
      // Waits up to 100 ms for a value. Example: resolve(2) queues 2, a callback returning 3
      // queues 3 for the next one, and a callback returning null puts 2 back.
      Object object = this.resolved.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      if (object == null) {
        throw new NullPointerException("No resolved object in current deferred object");
      }
      Object result = callback.cb(object);
      if (result instanceof Deferred) {
        chainTo((Deferred) result, callback);
        return;
      }
      if (!(result instanceof Exception)) {
        if (result == null) {
          this.resolved.add(object);
        } else {
          this.resolved.add(result);
        }
        return;
      }
      // An Exception returned instead of thrown is thrown here, so it ends up rejecting a chained
      // deferred just like a thrown one.
      throw ((Exception) result);
    }

    private void runErrback(Errback errback) throws Exception {
      // If the queue is still empty after the wait, eb receives null.
      Object result = errback.eb(this.rejected.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS));
      if (result instanceof Deferred) {
        chainTo((Deferred) result, errback);
        return;
      }
      if (!(result instanceof Throwable)) {
        if (result != null) {
          // A non-error value recovers the chain: continue on a new deferred resolved with it.
          Deferred deferred = new Deferred();
          deferred.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object resolved) throws Exception {
              return result;
            }
          });
          // chainTo runs before resolve so the moved handlers are already registered when the
          // value arrives; the callback added above comes first and re-queues result for them.
          chainTo(deferred, errback);
          deferred.resolve(result);
          return;
        }
        // A null result leaves a NullPointerException in the queue as the error for the next
        // errback.
        this.rejected.add(new NullPointerException("No rejected object"));
        return;
      }
      this.rejected.add((Throwable) result);
    }

    // Chains to the given deferred, handing it every callback registered after the given one.
    private void chainTo(Deferred chained, Object callback) {
      if (this.chained == null) {
        int startIndex;
        this.chained = chained;
        int prevSize;
        if (callback instanceof DoneCallback) {
          // The position of the handler decides the cut: with handlers [a, b, c] and a returning
          // deferred d, startIndex 1 and prevSize 3 move b and c onto d.
          startIndex = this.doneCallbacks.indexOf(callback) + 1;
          prevSize = this.doneCallbacks.size();
        } else if (callback instanceof FailCallback) {
          startIndex = this.failCallbacks.indexOf(callback) + 1;
          prevSize = this.failCallbacks.size();
        } else {
          return;
        }
        chainCallbacks(startIndex, prevSize);
      }
    }

    private void rejectChained(Exception result, Object callback) {
      // The fresh deferred receives the later handlers first and is rejected afterwards, so those
      // handlers see the exception.
      Deferred deferred = new Deferred();
      chainTo(deferred, callback);
      deferred.reject(result);
    }
}
