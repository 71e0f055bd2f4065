/*
 * REST endpoints for TI processes on an instance. POST to the base path executes a process on a
 * sandbox through the inherited executeProcessOnSandbox. GET on instance/name returns process
 * details, and can limit them to parameters. The bare GET and the instance/name/execute POST only
 * return 400 messages. ApiExceptions pass through, and other exceptions become a 500 carrying the
 * exception message.
 */
package com.fenrano.rest.api;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.ProcessExecuteRequest;

import java.text.MessageFormat;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/processes")
public class ProcessAction extends ProcessActions {
	private final Logger logger = LogManager.getLogger("ProcessAction");

	@RestAction(value = "#", method = "GET")
	public JsonResult info() {
		return JsonResult.error(400,
				"url: GET /api/processes/<instance>/<process_name> | POST /api/processes/<instance>/<process_name>[/execute]");
	}

	@RestAction(value = "#", method = "POST")
	public JsonResult executeProcess() {
		try {
			
			ProcessExecuteRequest body = body(ProcessExecuteRequest.class);
            // Instance, sandbox, process name and execution body all come from the request body. A
            // missing body ends in the generic catch as a 500.
            return executeProcessOnSandbox(body.getInstance(), body.getSandbox(), body.getProcessName(), body.getProcessExecuteBody());
            
        }catch(ApiException apiError){
        	throw apiError;
        } catch (Exception iEx) {
            logger.error("executing request on instance [" + iEx.getLocalizedMessage() + "]", iEx);
            throw new ApiException(JsonResult.error(500, iEx.getLocalizedMessage()));
        }
	}

	/**
	 * Deprecated process execution endpoint, always answers with an error
	 */
	@RestAction(value = "${instance}/${name}/execute", method = "POST")
	public JsonResult executeProcessPost(@In String instance, @In String name) {
		logger.debug("executing request on instance: " + instance + ", name: " + name);

		// Path values are only logged, and no execution happens on this route.
		return JsonResult.error(400, "Deprecated. Use /api/processes.");
	}

	/**
	 * Get process
	 * 
	 * @return TI process
	 */
	@RestAction(value = "${instance}/${name}", method = "GET")
	public JsonResult get(@In String instance, @In String name) {
		logger.debug("retrieving process information on instance: " + instance + ", name: " + name);
		// params-only is true only for the text "true" in any case. It is forwarded to
		// getProcessDetails, and an absent parameter means false.
		boolean paramsOnly = Boolean.parseBoolean(request.getParameter("params-only"));

		try {
			return getProcessDetails(instance, name, paramsOnly);
		} catch (ApiException Ex) {
			throw Ex;
		} catch (Exception Ex) {
			logger.error(MessageFormat.format(
					"Unable to get processes for {0}:{1}", instance, name), Ex);
			// Unlike other actions, the error uses the raw exception message with no localized
			// bundle prefix.
			throw new ApiException(JsonResult.error(
					500, Ex.getMessage()));
		}
	}
}
