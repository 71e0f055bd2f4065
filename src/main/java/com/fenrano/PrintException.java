package com.fenrano;

/**
 * Thrown when the PDF cannot be created, either from the script's own output or from a wrapped
 * execution failure.
 */
public final class PrintException extends Exception {
	/**
	 * Constructs new print exception with message
	 * @param message Message
	 */
	public PrintException(String message) {
		super(message);
	}

	/**
	 * Constructs new print exception with message and cause
	 * @param message Message
	 * @param cause Exception cause
	 */
	public PrintException(String message, Throwable cause) {
		super(message, cause);
	}
}
