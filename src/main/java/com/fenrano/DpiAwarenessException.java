/*
 * Signals that print output reported a DPI-awareness failure.
 */
package com.fenrano;

public final class DpiAwarenessException extends Exception {
	public DpiAwarenessException(String message) {
		super(message);
	}
}
