/*
 * Checked exception that carries only a message, passed straight to the Exception constructor.
 */
package com.fenrano;

public final class AppException extends Exception {

  public AppException(final String message) {
    super(message);
  }
}
