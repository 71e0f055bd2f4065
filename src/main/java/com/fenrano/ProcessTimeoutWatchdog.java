/*
 * Waits on the output future for the executor's timeout. On any exception from get, it cancels the
 * future without interrupting it and destroys the process.
 */
package com.fenrano;

import com.google.common.util.concurrent.ListenableFuture;

final class ProcessTimeoutWatchdog implements Runnable {
  private PhantomJsExecutor executor;

  private final ListenableFuture future;
  private final Process process;

  ProcessTimeoutWatchdog(
      final PhantomJsExecutor executor,
      final ListenableFuture future,
      final Process process) {
    	this.executor = executor;
    this.future = future;
    this.process = process;
  }

  @Override
  public final void run() {
    try {
      // A failed reader or an interrupted wait also lands in the catch and ends the process.
      this.future.get(this.executor.timeout.getDuration(), this.executor.timeout.getUnit());
    } catch (final Exception e) {
      this.future.cancel(false);
      this.process.destroy();
    }
  }
}
