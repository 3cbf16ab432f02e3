/*
 * Hands a BasicBlock to the inherited submit of a Command built on the given executor.
 */
package com.renvevex.libballyhooj.deferred;

import java.util.concurrent.ExecutorService;

public class FnCommand<T> extends Command<T> {
  public FnCommand(ExecutorService executor) {
    super(executor);
  }

  public Deferred execute(BasicBlock<T> block) {
    return submit(block);
  }
}
