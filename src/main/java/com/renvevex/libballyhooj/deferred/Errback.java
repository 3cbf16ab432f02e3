package com.renvevex.libballyhooj.deferred;

import org.jdeferred2.FailCallback;

public interface Errback extends FailCallback<Throwable> {
  /**
   * Return a Throwable to keep failing, a Deferred to chain, null for a placeholder error, or
   * anything else to recover.
   */
  Object eb(Throwable rejected) throws Exception;

  // Errbacks are run through eb; the plain fail notification does nothing.
  default void onFail(Throwable rejected) {
  }
}
