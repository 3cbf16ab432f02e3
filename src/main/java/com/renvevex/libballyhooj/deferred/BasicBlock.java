/*
 * A unit of work that returns a value and may throw any Exception.
 */
package com.renvevex.libballyhooj.deferred;

public interface BasicBlock<T> {
  T run() throws Exception;
}
