/*
 * Reads a PhantomJS process's standard output and then its error output to the end in the platform
 * charset. It then waits for the exit and logs the command, exit code and output at debug level.
 */
package com.fenrano;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

final class ProcessOutputReader implements Callable<String> {

  private final Process process;
  private final String command;

  ProcessOutputReader(final Process process, final String command) {
    this.process = process;
    this.command = command;
  }

  @Override
  public final String call() throws Exception {

    final String processOutput = IOUtils.toString(this.process.getInputStream(), Charset.defaultCharset());
    final String errorOutput = IOUtils.toString(this.process.getErrorStream(), Charset.defaultCharset());
    PhantomJsExecutor.log.debug("execute() Command " + this.command);
    this.process.waitFor();
    PhantomJsExecutor.log.debug("execute(" + this.process.exitValue() + ") Output: " + processOutput);
    // Error output is otherwise dropped. Only when it holds the DPI-awareness message is it
    // appended after a | so the caller gets both.
    if (errorOutput != null && errorOutput.length() > 0) {
      if (errorOutput.indexOf("SetProcessDpiAwareness failed") != -1) {
        return processOutput + "|" + errorOutput;
      }
    }

    return processOutput;
  }
}
