/*
 * Runs the PhantomJS executable on an input file as a separate process and returns its output as a
 * future. Each call starts two tasks. A ProcessOutputReader on the listening pool collects the
 * output. A ProcessTimeoutWatchdog on a second pool waits on that future for the configured
 * Timeout and destroys the process if it is not done by then. The watchdog reads the timeout field
 * and the reader writes to the static log.
 */
package com.fenrano;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class PhantomJsExecutor {

  Timeout timeout;

  private PhantomJsCommand config;


  public PhantomJsExecutor(final PhantomJsCommand config, final Timeout timeout) {
    // Every executor built through this constructor creates its own two cached thread pools.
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
      // the command line is split as Windows splits it, so that quoted paths and arguments stay whole
      final List<String> tokens = new ArrayList<>();
      // Example: a quoted C:\p js\run.exe, then --x, a quoted C:\in put.js, then a and b gives
      // five tokens with the quotes dropped. Options and arguments are not quoted, so any space
      // inside one of them splits it.
      final Matcher token = Pattern.compile("\"([^\"]*)\"|\\S+").matcher(command);
      while (token.find()) {
        tokens.add(token.group(1) != null ? token.group(1) : token.group());
      }
      final Process process = Runtime.getRuntime().exec(tokens.toArray(new String[0]));
      final ListenableFuture<String> output =
          this.listeningExecutor.submit(new ProcessOutputReader(process, command));
      this.watchdogExecutor.submit(new ProcessTimeoutWatchdog(this, output, process));
      return output;
    } catch (final Exception e) {
      // A failure to start the process, such as a missing executable, reaches the caller as an
      // unchecked exception.
      throw new RuntimeException(e);
    }
  }

  static final Logger log = Logger.getLogger("PhantomJSFileExecutor");

  private ListeningExecutorService listeningExecutor;
  private ExecutorService watchdogExecutor;

}
