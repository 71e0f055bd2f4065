/*
 * Gson target for an error body of the form {"error": {...}}, used by JsonResult.error.
 */
package com.fenrano.rest;

public class JsonError {

	public JsonErrorResult error;
}
