/*
 * Code and message of one error; the single-argument constructor leaves code null.
 */
package com.fenrano.rest;

public class JsonErrorResult {
	public String code;
	public String message;

	public JsonErrorResult(String message) {
		this.message = message;
	}

	public JsonErrorResult(String code, String message) {
		this.code = code;
		this.message = message;
	}
}
