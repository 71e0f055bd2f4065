/*
 * Serves the proxy session's per-instance user logins as JSON under /api/users. The bare GET
 * returns the whole login map. The instance GET returns one entry, filling it on first request by
 * fetching the active user with groups from that instance, adding a default display name, and
 * storing it back in the session so later calls skip the fetch. Both reject a missing proxy
 * session with 401, rethrow an ApiException as is, and turn other exceptions into 500.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.TM1User;

import java.util.Map;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction(value = "/api/users")
public class UserAction extends TokenActionBase {
	private final Logger logger = LogManager.getLogger("UserAction");

	@RestAction(value = "#", method = "GET")
	public JsonResult userInfo() {
		HttpProxySession session;

		try {
			session = HttpProxySession.getSession(request);
			if (session == null) {
				throw new ApiException(JsonResult.error(401, MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
			}

			// The map is serialised with the shared Gson builder and sent as the raw byte body
			// with status 200.
			return JsonResult.success(200, Helper.buildGson().toJson(session.getUserLogins()).getBytes());
		} catch (ApiException e) {
			throw e;

		} catch (Exception ex) {
			logger.error("Unable to get user info [" + ex.getLocalizedMessage() + "]", ex);

			throw new ApiException(JsonResult.error(500
					, MessageBundle.getMessage(request.getServletContext(), "USERINFORETRIEVALERROR") + ex.getLocalizedMessage()));
		}
	}

	@RestAction(value = "${instance}", method = "GET")
	public JsonResult listInstanceUser(@In String instance) {
		HttpProxySession session;

		try {
			session = HttpProxySession.getSession(request);
			if (session == null) {
				throw new ApiException(JsonResult.error(401, MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
			}

			Response response;
			Map logins;

			logins = session.getUserLogins();
			// A cached entry for the instance is returned without contacting the instance at all.
			if (logins.get(instance) != null) {
				return JsonResult.success(200, Helper.buildGson().toJson(logins.get(instance)).getBytes());
			} else {
				// The query asks the instance to include the user's groups in the same reply as
				// the user.
				response = executeGet(instance, "/ActiveUser?$expand=Groups");

				if (response.isSuccessful()) {
					TM1User user;
					String strDisplayName;
					String strUserName;

					user = Helper.fromJson(response.body().bytes(), TM1User.class);
					strUserName = user.getName();
					// The display name comes from the inherited helper, keyed by instance and user
					// name.
					strDisplayName = getDefaultUserDisplayName(instance, strUserName);

					user.setDefaultDisplay(strDisplayName);
					logins.put(instance, user);
					// Writing the map back through setUserLogins keeps the session holding the new
					// entry, whether or not getUserLogins handed out a live reference.
					session.setUserLogins(logins);

					return JsonResult.success(200, Helper.buildGson().toJson(logins.get(instance)).getBytes());
				} else {
					// The instance's own HTTP status is passed on, so a 403 from the instance
					// yields a 403 here.
					throw new ApiException(JsonResult.error(response.code(), MessageBundle.getMessage(request.getServletContext(), "USERACTIVEUSERERROR")));
				}
			}
		} catch (ApiException e) {
			throw e;

		} catch (Exception ex) {
			logger.error("Unable to get user instance info [" + ex.getLocalizedMessage() + "]", ex);

			throw new ApiException(JsonResult.error(500
					, MessageBundle.getMessage(request.getServletContext(), "USERONINSTANCEINFOERROR") + ex.getLocalizedMessage()));
		}
	}
}
