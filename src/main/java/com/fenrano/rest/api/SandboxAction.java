package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.SandboxActionRequest;

import java.nio.charset.StandardCharsets;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Provides endpoints that handles operations related to sandboxes
 *
 */
@MadvocAction("/api/sandboxes")
public class SandboxAction extends SandboxActionBase
{
	/**
	 * The logger is named by a fixed string rather than the class, so renaming the class leaves
	 * log category settings unchanged.
	 */
	private final Logger logger = LogManager.getLogger("SandboxAction");

	/**
	 * Provides endpoint to get all sandboxes
	 * on specific instance
	 * 
	 * @param instance The instance from where sandboxes are returned
	 */
	@SneakyThrows
	@RestAction(value = "${instance}", method = "GET")
	public JsonResult list(@In String instance)
	{
		logger.debug("Getting sandboxes on instance: " + instance);

		try {
			// Sandboxes are serialised with the shared Gson setup and sent as UTF-8 bytes, so the
			// response encoding does not depend on the platform default.
			return JsonResult.success(Helper.buildGson().toJson(getSandboxes(instance)).getBytes(StandardCharsets.UTF_8));
		} catch (ApiException e) {
			// An ApiException already carries its own status and body, so it is rethrown as-is and
			// is not wrapped into a generic 500.
			throw e;
		} catch (Exception e) {
			// The message key is looked up through the servlet context, and the instance name is
			// appended after the localised text.
			this.logger.error(MessageBundle.getMessage(request.getServletContext(), "SANDBOXRETRIEVALERROR") + instance, e);
			// Any other failure becomes a 500 whose body holds only the exception's localised
			// message; the stack trace goes only to the log.
			throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
		}
	}

	/**
	 * Provides endpoint to get an sandbox from an instance
	 * @param instance Instance from where sandbox is returned
	 * @param sandbox Sandbox Name
	 * @return the sandbox
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/${sandbox}", method = "GET")
	public JsonResult get(@In String instance, @In String sandbox)
	{
		try {
			logger.debug("Getting sandbox [" + sandbox + "] info on instance [" + instance + "]");
			return JsonResult.success(Helper.buildGson().toJson(getSandbox(instance, sandbox)).getBytes(StandardCharsets.UTF_8));
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			// This uses the creation error key although the handler reads a sandbox, so the log
			// text will speak of creation.
			this.logger.error(MessageBundle.getMessage(request.getServletContext(), "SANDBOXCREATIONERROR"), e);
			throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
		}
	}

	/**
	 * Provides endpoint to create a sandbox
	 * @param instance Instance where sandbox is created
	 * @return the result
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/create", method = "POST")
	public JsonResult create(@In String instance)
	{

		// This local variable hides the inherited request field, which is why the catch block
		// below must use this.request to reach the servlet context.
		SandboxActionRequest request;
		try {
			request = body(SandboxActionRequest.class);

			// The instance from the path replaces any instance given in the body, so the URL
			// always decides where the sandbox is created.
			request.setInstance(instance);
			logger.debug("Creating sandbox [" + request.getName() + "] on instance [" + request.getInstance() + "]");

			return createSandbox(request);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			this.logger.error(MessageBundle.getMessage(this.request.getServletContext(), "SANDBOXCREATIONERROR"), e);
			throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
		}
	}

	/**
	 * Provides endpoint to delete an sandbox from an instance
	 * @param instance Instance where sandbox is created
	 * @param name Sandbox Name
	 * @return the result
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/${name}/delete", method = "POST")
	public JsonResult delete(@In String instance, @In String name)
	{
		try {
			logger.debug("Deleting sandbox [" + name + "] on instance [" + instance + "]");
			return deleteSandbox(instance, name);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			this.logger.error(MessageBundle.getMessage(request.getServletContext(), "SANDBOXDELETIONERROR"), e);
			throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
		}
	}

	/**
	 * Provides endpoint to publish sandbox changes.
	 * @param instance Instance where sandbox exists.
	 * @param name Sandbox Name
	 * @return the result
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/${name}/publish-changes", method = "POST")
	public JsonResult publish(@In String instance, @In String name)
	{
		try {
			logger.debug("Publishing sandbox [" + name + "] on instance [" + instance + "]");
			// Publishing and discarding share the same error handling; only the log message key
			// differs.
			return publishSandbox(instance, name);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			this.logger.error(MessageBundle.getMessage(request.getServletContext(), "SANDBOXPUBLISHSERROR"), e);
			throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
		}
	}

	/**
	 * Provides endpoint to discard any changes of the sandbox
	 * @param instance Instance where sandbox exists
	 * @param name Sandbox Name
	 * @return the result
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/${name}/discard-changes", method = "POST")
	public JsonResult discardChanges(@In String instance, @In String name)
	{
		try {
			logger.debug("Discarding changes on sandbox [" + name + "] on instance [" + instance + "]");
			return discardSandboxChanges(instance, name);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			this.logger.error(MessageBundle.getMessage(request.getServletContext(), "SANDBOXDISCARDCHANGESERROR"), e);
			throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
		}
	}
}
