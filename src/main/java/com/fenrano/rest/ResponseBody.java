package com.fenrano.rest;

import java.nio.charset.StandardCharsets;

/**
 * The body of a server reply, read in full, so it can be read any number of times.
 */
public class ResponseBody {

	private byte[] bytes;

	public ResponseBody(byte[] bytes) {
		// A null body becomes an empty array, so bytes() and string() never return null.
		this.bytes = (bytes == null) ? new byte[0] : bytes;
	}

	public byte[] bytes() {
		// Returns the stored array itself, so a caller that writes to it changes the body for
		// every later reader.
		return bytes;
	}

	/**
	 * The body as UTF-8 text.
	 */
	public String string() {
		// Bytes that are not valid UTF-8 are replaced with U+FFFD rather than raising an error.
		return new String(bytes, StandardCharsets.UTF_8);
	}

}
