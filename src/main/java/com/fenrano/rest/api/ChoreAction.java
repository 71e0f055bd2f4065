/*
 * Exposes chore operations for a named instance as REST endpoints under /api/chores. Each handler
 * logs the request and hands it to a helper inherited from ChoreActions. All handlers share one
 * error policy: an ApiException passes through unchanged, while any other exception is logged and
 * turned into a 500 ApiException carrying its message. list and getDetail serialise the helper's
 * result with pretty-printing Gson into UTF-8 JSON bytes, whereas get, execute and update return
 * the helper's JsonResult as it is.
 */
package com.fenrano.rest.api;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.Chore;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/chores")
public class ChoreAction extends ChoreActions {
	private final String className = ChoreAction.class.getSimpleName();
	private final Logger logger = LogManager.getLogger(className);

	@RestAction(value = "#", method = "GET")
	public JsonResult info() {
		// The bare path has no operation of its own, so it answers with a 400 whose message lists
		// the supported URL forms.
		return JsonResult.error(400,
				"url: GET /api/chores/<instance>[/<chore_name>] | " + "POST /api/chores/<instance>/<chore_name>[/execute]");
	}

	@SneakyThrows
	@RestAction(value = "${instance}", method = "GET")
	public JsonResult list(@In String instance) {
		logger.debug("Retrieving chores on instance: " + instance);
		try {
			return JsonResult.success(Helper.buildPrettyGson().toJson(getChores(instance)).getBytes(StandardCharsets.UTF_8));
		} catch (ApiException e) {
			// Rethrown as it is, so a status chosen by the helper survives instead of being
			// replaced by the generic 500 below.
			throw e;
		} catch (Exception e) {
			logger.error(MessageFormat.format("Unable to get chores for {0}", instance), e);
			throw new ApiException(JsonResult.error(500, e.getMessage()));
		}
	}

	@SneakyThrows
	@RestAction(value = "${instance}/${name}", method = "GET")
	public JsonResult get(@In String instance, @In String name) {
		logger.debug("Retrieving chore[" + name + "] on instance: " + instance);
		try {
			return getChore(instance, name);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			logger.error(MessageFormat.format("Unable to get chores for {0}", instance), e);
			throw new ApiException(JsonResult.error(500, e.getMessage()));
		}
	}

	@SneakyThrows
	@RestAction(value = "${instance}/${name}/detail", method = "GET")
	public JsonResult getDetail(@In String instance, @In String name) {
		logger.debug("Retrieving chore[" + name + "] detail on instance: " + instance);
		try {
			// The detail object is serialised the same way as in list: pretty-printed JSON,
			// encoded as UTF-8 bytes.
			return JsonResult.success(Helper.buildPrettyGson().toJson(getChoreDetail(instance, name)).getBytes(StandardCharsets.UTF_8));
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			logger.error(MessageFormat.format("Unable to get chores for {0}", instance), e);
			throw new ApiException(JsonResult.error(500, e.getMessage()));
		}
	}

	@SneakyThrows
	@RestAction(value = "${instance}/${name}/execute", method = "POST")
	public JsonResult execute(@In String instance, @In String name) {
		logger.debug("Executing chore[" + name + "] on instance: " + instance);
		try {
			return executeChore(instance, name);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			logger.error(MessageFormat.format("Unable to execute chore for {0}", instance), e);
			throw new ApiException(JsonResult.error(500, e.getMessage()));
		}
	}

	@SneakyThrows
	@RestAction(value = "${instance}/${name}/update-tasks", method = "POST")
	public JsonResult update(@In String instance, @In String name) {
		logger.debug("Updating chore[" + name + "] on instance: " + instance);
		try {
			// The request body is bound to a Chore object, which is passed with the instance and
			// chore name to the update helper.
			return updateChoreTask(instance, name, body(Chore.class));
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			logger.error(MessageFormat.format("Unable to execute chore for {0}", instance), e);
			throw new ApiException(JsonResult.error(500, e.getMessage()));
		}
	}
}
