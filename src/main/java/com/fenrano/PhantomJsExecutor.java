package com.fenrano;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class PhantomJsExecutor {

  Timeout timeout;

  private PhantomJsCommand config;


  public PhantomJsExecutor(final PhantomJsCommand config, final Timeout timeout) {
    this(config, Executors.newCachedThreadPool(), timeout);
  }

  private PhantomJsExecutor(
      final PhantomJsCommand config,
      final ExecutorService service,
      final Timeout timeout) {

    this.config = config;
    this.timeout = timeout;
    this.listeningExecutor = MoreExecutors.listeningDecorator(service);
    this.watchdogExecutor = Executors.newCachedThreadPool();
  }

  public final ListenableFuture<String> execute(final File inputFile, final String... arguments) {
    final String command =
        "\"" + this.config.getExecutable() + "\" " + this.config.getOptions() + " \"" + inputFile.getAbsolutePath() + "\" "
            + StringUtils.join(arguments, " ");
    try {
      final Process process = Runtime.getRuntime().exec(command);
      final ListenableFuture<String> output =
          this.listeningExecutor.submit(new ProcessOutputReader(this, process, command));
      this.watchdogExecutor.submit(new ProcessTimeoutWatchdog(this, output, process));
      return output;
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  static final Logger log = Logger.getLogger("PhantomJSFileExecutor");

  private ListeningExecutorService listeningExecutor;
  private ExecutorService watchdogExecutor;

}
