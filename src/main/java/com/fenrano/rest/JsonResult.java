/*
 * Response envelope for REST actions. The factories fill the status, the success flags and the
 * message, and the error factories also prebuild the JSON bytes of the envelope itself. GsonResult
 * writes those bytes under statusCode, and ApiException copies them.
 */
package com.fenrano.rest;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class JsonResult {

	public int statusCode;
	public boolean success;
	public boolean failed;
	public String message;
	public JsonErrorResult error;
	/**
	 * Transient so that serializing the envelope into json does not include its own earlier bytes.
	 */
	public transient byte[] json;

	// used for errors
	public String url;

	/**
	 * With json null, GsonResult only sets the 200 status and never opens the output stream.
	 * success(int) instead sets an empty array, which is written as a zero-length body.
	 */
	public static JsonResult success() {
		JsonResult jsonResult = new JsonResult();
		jsonResult.success = true;
		jsonResult.failed = false;
		jsonResult.statusCode = HttpServletResponse.SC_OK;
		return jsonResult;
	}

	public static JsonResult success(int statusCode) {
		JsonResult jsonResult = new JsonResult();
		jsonResult.success = true;
		jsonResult.failed = false;
		jsonResult.statusCode = statusCode;
		jsonResult.json = new byte[] {};
		return jsonResult;
	}

	public static JsonResult success(byte[] json) {
		JsonResult jsonResult = new JsonResult();
		jsonResult.success = true;
		jsonResult.failed = false;
		jsonResult.statusCode = HttpServletResponse.SC_OK;
		jsonResult.json = json;
		return jsonResult;
	}

	public static JsonResult success(int statusCode, byte[] json) {
		JsonResult jsonResult = new JsonResult();
		jsonResult.success = true;
		jsonResult.failed = false;
		jsonResult.statusCode = statusCode;
		jsonResult.json = json;
		return jsonResult;
	}

	public static JsonResult error(int statusCode, String message) {
		return JsonResult.error(statusCode, message, null);
	}

	/**
	 * Turns an upstream error body into an envelope: {"error":{"code":"E1","message":"Bad cube"}}
	 * gives message 'Bad cube' and copies the error object. Valid JSON without an error message
	 * leaves both null. Non-JSON text becomes the message, and null or empty input becomes
	 * 'Unauthorised' for 401 and 'Unknown error' otherwise.
	 */
	public static JsonResult error(int statusCode, byte[] json) {
		JsonResult jsonResult = new JsonResult();
		jsonResult.success = false;
		jsonResult.failed = true;
		jsonResult.statusCode = statusCode;
		if (json != null && json.length != 0) {
			Gson gson = Helper.buildGson();
			JsonError result;
			try {
				result = gson.fromJson(new String(json, StandardCharsets.UTF_8), JsonError.class);		// encapsulte error JSON response {error:{code ;'xxx, message : 'xxx'}}
			} catch (JsonSyntaxException e) {
				// A body that is not JSON, such as an HTML or plain-text error page, is the message
				return JsonResult.error(statusCode, new String(json, StandardCharsets.UTF_8));
			}
			if (result != null && result.error != null && !StringUtils.isEmpty(result.error.message)) {
				jsonResult.message = result.error.message;
				jsonResult.error = result.error;
			}
			// The upstream bytes are not kept; json holds the re-serialized envelope.
			jsonResult.json = gson.toJson(jsonResult).getBytes(StandardCharsets.UTF_8);
		} else {
			if (statusCode == HttpServletResponse.SC_UNAUTHORIZED) {
				return JsonResult.error(statusCode, "Unauthorised");
			}
			return JsonResult.error(statusCode, "Unknown error");
		}
		return jsonResult;
	}

	public static JsonResult error(int statusCode, String message, String url) {
		JsonResult jsonResult = new JsonResult();
		jsonResult.success = false;
		jsonResult.failed = true;
		jsonResult.message = message;
		jsonResult.statusCode = statusCode;
		jsonResult.error = new JsonErrorResult(message);
		jsonResult.url = url;
		// Built after the fields are set so the bytes contain them; by Gson's default a null url
		// is left out.
		jsonResult.json = Helper.buildGson().toJson(jsonResult).getBytes(StandardCharsets.UTF_8);
		return jsonResult;
	}

	/**
	 * Returns an empty string when no bytes were prepared.
	 */
	public String toJson() {
		if (json != null)
			return new String(json, StandardCharsets.UTF_8);
		return "";
	}

}
