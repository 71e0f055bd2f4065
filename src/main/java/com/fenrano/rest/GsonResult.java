/*
 * Madvoc result that writes an action's return value as a UTF-8 JSON response. A JsonResult is
 * sent as its prebuilt bytes with its own status, or as a bare status when it has no bytes. Any
 * other object is serialized with the shared Gson settings under the container's default status.
 */
package com.fenrano.rest;

import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import jodd.madvoc.ActionRequest;
import jodd.madvoc.result.BaseActionResult;

public class GsonResult<T> extends BaseActionResult<T> {
	@Override
	public void render(ActionRequest request, T target) throws Exception {
		HttpServletResponse response = request.getHttpServletResponse();
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json");

		// JsonResult.success() leaves json null, so it produces a 200 with no body.
		if (target instanceof JsonResult) {
			JsonResult jsonResult = (JsonResult) target;
			if (jsonResult.json != null) {
				// The status is set before the body commits the response.
				response.setStatus(jsonResult.statusCode);
				try (ServletOutputStream outputStream = response.getOutputStream()) {
					outputStream.write(jsonResult.json);
				}
			} else {
				response.setStatus(jsonResult.statusCode);
			}

		} else {
			try (ServletOutputStream outputStream = response.getOutputStream()) {
				outputStream.write(Helper.buildGson().toJson(target).getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
