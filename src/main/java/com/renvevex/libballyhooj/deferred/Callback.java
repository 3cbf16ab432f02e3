package com.renvevex.libballyhooj.deferred;

import org.jdeferred2.DoneCallback;

public interface Callback<T> extends DoneCallback<T> {
  /**
   * Return null to keep the value, a Deferred to chain, an Exception to fail, or the next value.
   */
  Object cb(T resolved) throws Exception;

  // Callbacks are run through cb; the plain done notification does nothing.
  default void onDone(T resolved) {
  }
}
