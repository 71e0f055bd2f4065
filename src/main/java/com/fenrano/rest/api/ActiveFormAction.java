/*
 * Exposes two POST endpoints under /api/activeform that build active form data for a named
 * instance. The first returns data computed by the inherited ActiveFormMdxService methods,
 * serialized with Helper.buildGson. The second builds an MDX query body and URL path from the
 * request and relays the instance's ExecuteMDX reply. In both, an ApiException passes through
 * unchanged, and any other exception becomes a 500 error whose text is a localized message
 * followed by the exception message.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.ActiveFormRequest;
import com.fenrano.rest.api.pojo.QueryOData;

import java.nio.charset.StandardCharsets;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/activeform")
public class ActiveFormAction extends ActiveFormMdxService {

	private final Logger logger = LogManager.getLogger("ActiveFormAction");

	@SneakyThrows
	@RestAction(value = "${instance}/activeform", method = "POST")
	public JsonResult postActiveForm(@In String instance) {
		logger.debug("processing active form request on instance: " + instance);

		try {
			ActiveFormRequest body = body(ActiveFormRequest.class);
			
	         String dimension;
	         // A non-blank "dimension" query parameter, trimmed, selects the elements for that row
	         // dimension; otherwise the full active form response is built. Either result is
	         // returned as UTF-8 JSON bytes.
	         if((dimension = request.getParameter("dimension")) != null && dimension.trim().length() > 0){
	        	 	String jsonResponse = Helper.buildGson().toJson(getActiveFormElementsForRowDimension(instance, body, dimension.trim()));
	        	 	return JsonResult.success(jsonResponse.getBytes(StandardCharsets.UTF_8));
	         }
	         else{
	        	 	String jsonResponse = Helper.buildGson().toJson(this.getActiveFormResponse(instance, body));
	        	 	return JsonResult.success(jsonResponse.getBytes(StandardCharsets.UTF_8));
	         }
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error getting active form data [" + e.getLocalizedMessage() + "]", e);
			throw new ApiException(JsonResult.error(500,
					MessageBundle.getMessage(request.getServletContext(), "ACTIVEFORMDATARETRIEVALERROR") + e.getLocalizedMessage()));
		}
	}

	/**
	 * Method for Version 2 of Active Forms Generates request to retrieve cube view based on active form configuration
	 * 
	 * @param instance
	 * @return active form response based on cubeview
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/configuration", method = "POST")
	public JsonResult postActiveFormV2(@In String instance) {
		Response response;
		QueryOData odata = null;

		logger.debug("processing active form request on instance: " + instance);

		try {
			ActiveFormRequest body = body(ActiveFormRequest.class);
			odata = generateMdxForActiveForm(instance, body);
			String mdx = generateRestUrlPath(instance, body);
			// The generated path is appended after "/ExecuteMDX?" and the odata object is posted
			// as the body. On failure the upstream status code and body bytes are returned as an
			// error result rather than thrown.
			if ((response = executePost(instance, "/ExecuteMDX?" + mdx, odata)).isSuccessful()) {
				return JsonResult.success(response.body().bytes());
			} else {
				return JsonResult.error(response.code(), response.body().bytes());
			}
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error getting active form data [" + e.getLocalizedMessage() + "]", e);
			throw new ApiException(JsonResult.error(500,
					MessageBundle.getMessage(request.getServletContext(), "ACTIVEFORMDATARETRIEVALERROR") + e.getLocalizedMessage()));
		}

	}

}
