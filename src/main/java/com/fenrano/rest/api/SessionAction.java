package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.Configuration;
import com.fenrano.rest.api.pojo.Instance;
import com.fenrano.rest.api.pojo.OIDCAuthorizeFlow;
import com.fenrano.rest.api.pojo.Session;
import com.fenrano.rest.api.pojo.SessionLogin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction(value = "/api/sessions")
public class SessionAction extends SessionActionBase {

	private final Logger logger = LogManager.getLogger("SessionAction");

	/**
	 * Name of the cookie that carries the TM1 session id. The field is public and not final, so
	 * other code can reassign it.
	 */
	public static String COOKIE_TM1_SESSION_ID_KEY = "TM1SessionId";
	/**
	 * HTTP session attribute key that holds the target instance for a later CAM passport login.
	 * saveLoginSessionInstance and saveUserSession write it, and the login and reset actions read
	 * or remove it.
	 */
	public static String SESSION_LOGIN_INSTANCE = "SessionLoginInstance";

	/**
	 * Retrieves all the instances from the session
	 */
	@SneakyThrows
	@RestAction(value = "#", method = "GET")
	public JsonResult listUserSessions() {
		try {

			HttpProxySession httpSession = null;

			httpSession = HttpProxySession.getSession(request);

			// No proxy session means the user has not logged in yet, so this is answered with 401
			// rather than an empty list.
			if (httpSession == null) {
				throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED,
						MessageBundle.getMessage(request.getServletContext(), "SESSIONLOGINFIRSTERROR")));
			}

			return JsonResult.success(HttpServletResponse.SC_OK,
					Helper.buildGson().toJson(httpSession.getUserSessions()).getBytes());

		} catch (ApiException e) {
			// ApiExceptions already carry their status and message, so they are rethrown as-is and
			// not wrapped into a 500 by the handler below.
			throw e;
		} catch (Exception ex) {
			logger.error("error listing user sessions [" + ex.getLocalizedMessage() + "]", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					MessageBundle.getMessage(request.getServletContext(), "SESSIONLISTRETRIEVALERROR")
							+ ex.getLocalizedMessage()));

		}
	}

	/**
	 * Retrieves one instance from the session
	 * 
	 * @param instance - name of the instance
	 */
	@SneakyThrows
	@RestAction(value = "${instance}", method = "GET")
	public JsonResult listUserSession(@In String instance) {

		logger.debug("getting user instance session on: " + instance);

		try {

			HttpProxySession httpSession = null;

			httpSession = HttpProxySession.getSession(request);

			if (httpSession == null) {
				throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED,
						MessageBundle.getMessage(request.getServletContext(), "SESSIONLOGINFIRSTERROR")));
			}

			// An instance with no stored session still returns 200, because Gson serialises the
			// null lookup result as the text "null".
			return JsonResult.success(HttpServletResponse.SC_OK,
					Helper.buildGson().toJson(httpSession.getUserSessions().get(instance)).getBytes());

		} catch (ApiException e) {
			throw e;
		} catch (Exception ex) {
			logger.error("error getting user session [" + ex.getLocalizedMessage() + "]", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					MessageBundle.getMessage(request.getServletContext(), "SESSIONRETRIEVALERROR")
							+ ex.getLocalizedMessage()));

		}
	}

	/**
	 * Retrieves the target instance in the session that was set by the login
	 * 
	 * @return session instance
	 */
	@RestAction(value = "session-instance-login", method = "GET")
	public JsonResult getLoginSessionInstance() {

		// request.getSession() creates an HTTP session if none exists. If no target was saved, the
		// body is the JSON text "null" and the status is still 200.
		Session session = (Session) request.getSession().getAttribute(SESSION_LOGIN_INSTANCE);

		logger.debug("Target instance triggered by login - retrieved from session: " + session);

		return JsonResult.success(HttpServletResponse.SC_OK, Helper.buildGson().toJson(session).getBytes());
	}

	/**
	 * Removes the targeted instance from the session that was set by the login
	 * 
	 * @return success
	 */
	@RestAction(value = "session-instance-login-reset", method = "GET")
	public JsonResult resetLoginSessionInstance() {

		Session session = null;

		// Removing the attribute is guarded, so resetting when nothing is stored is a no-op and
		// still reports success.
		if ((session = (Session) request.getSession().getAttribute(SESSION_LOGIN_INSTANCE)) != null) {
			request.getSession().removeAttribute(SESSION_LOGIN_INSTANCE);
		}

		logger.debug("Target instance triggered by login has been REMOVED from session: " + session);

		return JsonResult.success();
	}

	/**
	 * Registers the targeted instance in the session
	 * 
	 * @param instance - name of the instance
	 * 
	 * @return success
	 */
	@RestAction(value = "${instance}/session-instance", method = "POST")
	public JsonResult saveLoginSessionInstance(@In String instance) {

		logger.debug("Target instance triggered by login: " + instance);

		// The path segment always overrides any name supplied in the body, so the stored target is
		// keyed by the URL.
		Session session = body(Session.class);
		session.name = instance;
		request.getSession().setAttribute(SESSION_LOGIN_INSTANCE, session);

		return JsonResult.success();
	}

	/**
	 * Attempts to log in to the targeted instance stored in the session, using the
	 * CAM passport from the request header
	 * 
	 * @return success
	 */
	@SneakyThrows
	@RestAction(value = "session-instance-login", method = "POST")
	public JsonResult loginSessionInstance() {
		// A target must already be stored by saveLoginSessionInstance or saveUserSession.
		// session.name is dereferenced without a null check, so calling this first fails with an
		// exception.
		Session session = (Session) request.getSession().getAttribute(SESSION_LOGIN_INSTANCE);
		String camPassport = request.getHeader("cam_passport");

		logger.debug("Login instance: " + session.name);

		// Reading /Configuration with the passport is the login check itself: success means the
		// instance accepted the credential.
		Response tm1Response = executeGet(session.name, "CAMPassport " + camPassport, "/Configuration");

		if (tm1Response.isSuccessful()) {
			return JsonResult.success(tm1Response.code());
		} else if (tm1Response.code() == HttpServletResponse.SC_UNAUTHORIZED) {
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED,
					MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
		} else {
			String responseString = tm1Response.body().string();

			// Any other non-2xx status is passed back to the client with the instance's own body
			// text as the message.
			throw new ApiException(JsonResult.error(tm1Response.code(), responseString));
		}
	}

	/**
	 * Saves a user session (current, tm1 instances, logins) to the http session
	 * object
	 * 
	 * @return success or fail
	 */
	@SneakyThrows
	@RestAction(value = "save", method = "POST")
	public JsonResult saveUserSession() {

		logger.debug("saving user session");

		try {

			// retrieve user m1 instances variables
			// from session and put them in the hashmap

			HttpProxySession httpSession = null;

			// Saving requires an existing proxy session, and a missing one is answered with 401
			// before the body is read.
			httpSession = HttpProxySession.getSession(request);

			if (httpSession == null) {
				throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED,
						MessageBundle.getMessage(request.getServletContext(), "SESSIONLOGINFIRSTERROR")));
			}

			try {

				Session session;

				// stores the retrieved user session in the hashmap

				if ((session = body(Session.class)) == null) {
					throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
							MessageBundle.getMessage(request.getServletContext(), "SESSIONNOTFOUNDERROR")));
				}

				Map<String, Session> userSessions = null;

				// The map is created lazily and then stored with setUserSessions below, so the
				// first save also installs it.
				if ((userSessions = httpSession.getUserSessions()) == null) {
					userSessions = new HashMap<>();
				}

				// if tm1.authorizationtype server cookie is used, refresh the session id
				if (httpSession != null && httpSession.getCookieCount() > 0) {
					// refresh tm1.authorizationtype server session id
					session.setTm1SessionId(httpSession.getCookie(session.name).value());
				}

				// Sessions are keyed by name, so saving the same instance again replaces the
				// earlier entry.
				userSessions.put(session.name, session);
				httpSession.setUserSessions(userSessions);

				Response tm1Response;

				// update the tm1 versions map

				if ((tm1Response = executeGet(session.name, "/Configuration")).isSuccessful()) {

					Configuration configuration = Helper.fromJson(tm1Response.body().bytes(),
							Configuration.class);
					// The version map is updated only when /Configuration succeeds. A failed call
					// leaves any earlier version entry in place and does not fail the save.
					httpSession.getTm1Versions().put(session.name, InstanceAction.getTM1VersionInfo(configuration));
				}

				// store the targeted instance in the session
				// if a CAM passport was supplied
				if (StringUtils.isNotEmpty(session.getCamPassport())) {
					// Only sessions that carry a CAM passport become the login target, which keeps
					// the relogin endpoint from picking up a target without a passport.
					request.getSession().setAttribute(SESSION_LOGIN_INSTANCE, session);
				}

				return JsonResult.success(HttpServletResponse.SC_CREATED);

			} catch (IOException ex) {
				logger.error("saving user session connection error", ex);
				// I/O errors while talking to the instance are reported as 400 with the exception
				// text, not as 500.
				throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, ex.getLocalizedMessage()));
			}

		} catch (ApiException e) {
			throw e;
		} catch (Exception ex) {
			logger.error("saving user session general error", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage()));
		}
	}

	/**
	 * Deletes a particular instance from an existing client session
	 * 
	 * @param instance - name of the instance
	 * 
	 * @return success or fail
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/delete", method = "GET")
	public JsonResult deleteUserSession(@In String instance) {

		logger.debug("deleting user session on instance: " + instance);

		try {

			HttpProxySession httpSession = null;
			httpSession = HttpProxySession.getSession(request);

			if (httpSession == null) {
				throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED,
						MessageBundle.getMessage(request.getServletContext(), "SESSIONLOGINFIRSTERROR")));
			}

			// Two-step logout: first try tm1.Close, then fall back to /logout. Errors from the
			// first step are only logged so the fallback still runs.
			boolean closedDirectly = false;

			try {
				// Try closing the session directly before logging out
				Response tm1Response = null;
				closedDirectly = (tm1Response = executePost(instance, "/ActiveSession/tm1.Close")).isSuccessful();
				logger.debug("response: " + closedDirectly);
			} catch (Exception ex) {
				logger.error("deleting user session via /ActiveSession/tm1.Close error", ex);
			}

			if (!closedDirectly) {
				Response tm1Response;

				if ((tm1Response = executeGet(instance, "/logout")).isSuccessful()) {
					// Local entries (session, login and cookie) are cleared only after the
					// instance confirms one of the two logouts. If both fail, they remain and the
					// answer is 400.
					clearSessionInstance(httpSession, instance);
					return JsonResult.success(HttpServletResponse.SC_NO_CONTENT);
				}
				return JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
						MessageBundle.getMessage(request.getServletContext(), "SESSIONLOGOUTERROR"));
			} else {
				clearSessionInstance(httpSession, instance);
				return JsonResult.success(HttpServletResponse.SC_NO_CONTENT);
			}

		} catch (ApiException e) {
			throw e;
		} catch (Exception ex) {
			logger.error("deleting user session general error", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage()));
		}
	}

	@RestAction(value = "${instance}/logout", method = "GET")
	public JsonResult logout(@In String instance) {
		// Alias route with identical behaviour to the delete action.
		return deleteUserSession(instance);
	}

	private void clearSessionInstance(HttpProxySession httpSession, String instance) {
		Map<String, Session> userSessions = null;

		// The map may be absent or may not hold the instance, and both cases are tolerated. Logins
		// and the cookie are cleared regardless.
		if ((userSessions = httpSession.getUserSessions()) != null && userSessions.containsKey(instance)) {
			userSessions.remove(instance);
		}

		httpSession.getUserLogins().remove(instance);
		httpSession.clearCookie(instance);
	}

	/**
	 * Attempts to re-login using the CAM passport from the session
	 * 
	 * @param instance - name of the instance
	 * 
	 * @return success
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/relogin", method = "POST")
	public JsonResult loginWithCAMInSession(@In String instance) {

		try {

			logger.debug("Checking if can re-use last CAMPassport");

			// Relogin only works if a CAM passport was stored earlier for the login target.
			// Otherwise it falls through to the error thrown below.
			if (request.getSession().getAttribute(SESSION_LOGIN_INSTANCE) != null) {

				Session session = null;
				if (StringUtils.isNotEmpty((session = (Session) request.getSession().getAttribute(SESSION_LOGIN_INSTANCE))
						.getCamPassport())) {

					// use the CAM Passport to reLogin to the instance
					logger.debug("ReloginAuth: CAMPassport from session");
					Response tm1Response;
					// The passport from the stored target is sent to the instance named in the
					// URL, which may differ from session.name.
					if ((tm1Response = executeGet(instance, "CAMPassport " + session.getCamPassport(), "/Configuration"))
							.isSuccessful()) {
						return JsonResult.success(tm1Response.code());
					} else {
						// A rejected passport is still built with JsonResult.success, carrying
						// status 400.
						return JsonResult.success(HttpServletResponse.SC_BAD_REQUEST);
					}

				} else {
					logger.warn("No CAM Passport in session");
				}

			} else {
				logger.debug("No SSO Login in session");
			}

			// This ApiException is also caught by the general handler below and rethrown as 500,
			// with the exception text appended to the message.
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					MessageBundle.getMessage(request.getServletContext(), "SESSIONLOGINERROR")));

		} catch (Exception ex) {
			logger.error("error in logging in [" + ex.getLocalizedMessage() + "]", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					MessageBundle.getMessage(request.getServletContext(), "SESSIONLOGINERROR") + ex.getLocalizedMessage()));
		}
	}

	/**
	 * Attempts to login to the instance given by the "instance" request parameter
	 * using windows authentication
	 * 
	 * @return success or fail
	 */
	@SneakyThrows
	@RestAction(value = "login-wia", method = "POST")
	public JsonResult loginViaWIA() {

		try {
			// The instance comes from a request parameter here, not from the path as in the other
			// login routes.
			String instance = request.getParameter("instance");

			logger.debug("Checking if can re-use last CAMPassport");

			return loginWithWindowsAuthentication(instance);

		} catch (ApiException e) {
			throw e;
		} catch (Exception ex) {
			logger.error("error in logging in [" + ex.getLocalizedMessage() + "]", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					MessageBundle.getMessage(request.getServletContext(), "SESSIONLOGINERROR") + ex.getLocalizedMessage()));
		}
	}

	/**
	 * Attempts to login to the instance using OIDC
	 * 
	 * @param instance - name of the instance
	 * 
	 * @return success or fail
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/login-oidc", method = "POST")
	public JsonResult loginViaOIDC(@In String instance) {

		try {
			logger.debug("Login via OIDC");

			// The request body is read as the OIDC authorization code flow payload.
			return this.loginWithOIDC_AuthorizationCode(instance, (OIDCAuthorizeFlow) body(OIDCAuthorizeFlow.class));

		} catch (ApiException e) {
			throw e;
		} catch (Exception ex) {
			logger.error("error in logging in [" + ex.getLocalizedMessage() + "]", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					MessageBundle.getMessage(request.getServletContext(), "SESSIONLOGINERROR") + ex.getLocalizedMessage()));
		}
	}

	/**
	 * Attempts to login to the instance using the supplied authorization header, or
	 * OIDC ROPG if the instance is configured for it
	 * 
	 * @param instance - name of the instance
	 * 
	 * @return success or fail
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/login", method = "POST")
	public JsonResult login(@In String instance) {
		// true if a failed login should only be reported as a plain 400 error
		boolean silentlyFail = false;
		// set to true once the login has succeeded
		boolean failed = false;
		try {

			SessionLogin sessionLogin = body(SessionLogin.class);

			silentlyFail = sessionLogin.isSilentlyFail();

			// The instance's configuration decides the path: ROPG-configured instances never use
			// the supplied authorization header.
			Instance tm1Instance = InstanceAction.instanceByName(this.request, instance);

			if (tm1Instance.useOIDCROPGLogin) {
				JsonResult ropgResult = loginWithOIDC_ROPG(instance, sessionLogin);
				if (ropgResult != null && ropgResult.success) {
					// The name is inverted: this flag marks success. A null or unsuccessful ROPG
					// result leaves it false, so the finally block can turn it into a plain 400.
					failed = true;
				}
				return ropgResult;

			}

			// use the Auth Header to login to the instance
			logger.debug("LoginAuth for instance: " + instance);

			Response tm1Response;

			// The supplied authorization header is validated by reading /Configuration. A 401 gets
			// a localised message, and other failures pass through the instance's body text.
			if (!(tm1Response = executeGet(instance, sessionLogin.getAuthorizationHeader(), "/Configuration")).isSuccessful()) {
				if (tm1Response.code() == HttpServletResponse.SC_UNAUTHORIZED) {
					throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED,
							MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
				}
				String responseString;

				responseString = tm1Response.body().string();

				throw new ApiException(JsonResult.error(tm1Response.code(), responseString));
			}
			// The flag is set before the configuration is parsed. A parse or credential failure
			// after this point is reported as 500 even when silentlyFail is set.
			failed = true;
			Configuration tm1Configuration = Helper.fromJson(tm1Response.body().bytes(), Configuration.class);

			Object credential = initTM1WebCredential(instance, tm1Configuration, sessionLogin.getAuthorizationHeader());


			return JsonResult.success(Helper.buildGson().toJson(credential).getBytes(StandardCharsets.UTF_8));

		} catch (ApiException e) {
			throw e;
		} catch (Exception ex) {
			logger.error("error in logging in [" + ex.getLocalizedMessage() + "]", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					MessageBundle.getMessage(request.getServletContext(), "SESSIONLOGINERROR") + ex.getLocalizedMessage()));
		} finally {
			// Returning from finally replaces any exception thrown above. With silentlyFail, every
			// failure before success, including a 401, becomes this generic 400.
			if (silentlyFail && !failed) {
				return JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "Unable to login.");
			}
		}
	}

}
