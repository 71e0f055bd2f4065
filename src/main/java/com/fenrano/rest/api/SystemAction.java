/*
 * Serves GET /api/system by taking whatever getSystemInfo from the base class returns, serializing
 * it to UTF-8 JSON with Gson and wrapping it in a success result.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction(value = "/api/system")
public class SystemAction extends SystemActionBase {

	private final Logger logger = LogManager.getLogger("SystemAction");

	@SneakyThrows
	@RestAction(value = "#", method = "GET")
	public JsonResult list(@In String instance) {

		try {
			return JsonResult.success(Helper.buildGson().toJson(getSystemInfo()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			// The instance parameter appears only in this log line; any failure while building or
			// serializing the info becomes a 500 carrying the exception's localized message.
			logger.error(MessageBundle.getMessage(request.getServletContext(), "SYSTEMINFOERROR") + instance, ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage()));
		}

	}

}
