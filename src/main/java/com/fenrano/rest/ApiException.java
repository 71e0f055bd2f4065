/*
 * Unchecked exception carrying the HTTP status and the JSON body bytes a handler should send. The
 * JsonResult constructors copy both from the envelope and use its message as the exception
 * message.
 */
package com.fenrano.rest;

public class ApiException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private int statusCode;
	private byte[] json;

	public ApiException(int statusCode, byte[] json, Throwable throwable) {
		super(throwable);
		this.statusCode = statusCode;
		this.json = json;
	}

	public ApiException(JsonResult jsonResult) {
		super(jsonResult.message);
		this.json = jsonResult.json;
		this.statusCode = jsonResult.statusCode;
	}

	public ApiException(JsonResult jsonResult, Throwable throwable) {
		super(jsonResult.message, throwable);
		this.json = jsonResult.json;
		this.statusCode = jsonResult.statusCode;
	}

	/**
	 * Leaves the message and cause null, so only the status and the bytes describe the failure.
	 */
	public ApiException(int statusCode, byte[] json) {
		this.statusCode = statusCode;
		this.json = json;
	}

	
	public int getStatusCode() {
		return statusCode;
	}

	
	public byte[] getJson() {
		return json;
	}


	
}
