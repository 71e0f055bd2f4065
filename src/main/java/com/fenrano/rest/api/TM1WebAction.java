/*
 * Exposes REST endpoints under /api/tokens that read, store and remove UrlApiToken objects kept in
 * a per-instance map on the HttpProxySession of the current request. Each endpoint first looks up
 * that proxy session and answers 401 when there is none, so a session must exist before tokens can
 * be listed, saved or deleted. Tokens are keyed by instance name, and saving under a name already
 * present overwrites the earlier token. ApiExceptions pass through unchanged, while other
 * exceptions are logged and converted into an error result.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.UrlApiToken;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Handles the TM1Web user tokens kept in the session
 *
 */
@MadvocAction(value = "/api/tokens")
public class TM1WebAction extends TokenActionBase {

	private final Logger logger = LogManager.getLogger("TM1WebAction");

	/**
	 * Returns all user tokens from the session.
	 */
	@SneakyThrows
	@RestAction(value = "#", method = "GET")
	public JsonResult listUserTokens() {

		logger.debug("retrieving tokens for tm1web");

		try {

			HttpProxySession httpSession = null;

			httpSession = HttpProxySession.getSession(request);

			if (httpSession == null) {

				throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED,
						MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
			}

			// When no token map has been created yet, getUserTokens may yield null, which Gson
			// serializes to the JSON literal null instead of raising an error.
			return JsonResult.success(HttpServletResponse.SC_OK,
					Helper.buildGson().toJson(httpSession.getUserTokens()).getBytes());

		} catch (ApiException e) {
			throw e;
		} catch (Exception ex) {
			logger.error("error retrieving tokens for tm1web [" + ex.getLocalizedMessage() + "]", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					MessageBundle.getMessage(request.getServletContext(), "TM1WEBTOKENRETRIEVALERROR")
							+ ex.getLocalizedMessage()));
		}
	}

	/**
	 * Returns a targeted user token from the session.
	 *
	 * @param instance - name of instance
	 */
	@SneakyThrows
	@RestAction(value = "${instance}", method = "GET")
	public JsonResult listUserToken(@In String instance) {

		logger.debug("getting tokens from instance: " + instance);

		try {						
			
			HttpProxySession httpSession = null;

			httpSession = HttpProxySession.getSession(request);

			if (httpSession == null) {

				throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED,
						MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));

			}			
						
			Map<String, UrlApiToken> userTokens = null;
			
			// A missing map and a missing entry for this instance both produce 404, so the caller
			// cannot tell whether no token was ever saved or just none for this instance.
			if(((userTokens = httpSession.getUserTokens()) == null || userTokens.get(instance) == null)) { 
				throw new ApiException(JsonResult.error(HttpServletResponse.SC_NOT_FOUND,
						MessageBundle.getMessage(request.getServletContext(), "TM1WEBTOKENNOTFOUNDERROR") + instance));		
			}

			return JsonResult.success(HttpServletResponse.SC_OK, Helper.buildGson().toJson(userTokens.get(instance)).getBytes());

		} catch (ApiException e) {
			throw e;			
		} catch (Exception ex) {

			logger.error(
					"error getting tokens from instance: " + instance + "[" + ex.getLocalizedMessage() + "]", ex);

			// The message is built as the retrieval-error text, then the instance name, then a
			// colon, then the cause's localized message.
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					MessageBundle.getMessage(request.getServletContext(), "TM1WEBTOKENRETRIEVALERROR") + instance
							+ ":" + ex.getLocalizedMessage()));
		}
	}

	/**
	 * Saves a user token in the client session
	 */
	@SneakyThrows
	@RestAction(value = "save", method = "POST")
	public JsonResult saveUserToken() {

		logger.debug("saving user token");

		try {

			// retrieve user m1 instances variables
			// from session and put them in the hashmap

			HttpProxySession httpSession = null;

			httpSession = HttpProxySession.getSession(request);

			if (httpSession == null) {
				throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED,
						MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
			}

			// Failures while reading the body or storing the token are reported as 400 with the
			// saving-error message plus the exception text, instead of the plain 500 used by the
			// outer handler.
			try {

				UrlApiToken apiToken;

				// stores the retrieved user token in the hashmap

				if ((apiToken = body(UrlApiToken.class)) == null) {
					throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
							MessageBundle.getMessage(request.getServletContext(), "TM1WEBTOKENISEMPTYERROR")));
				}

				Map<String, UrlApiToken> userTokens = null;

				// A new map is attached to the session before it is filled, so the put below, made
				// through this local reference, is what keeps the token in the session.
				if ((userTokens = httpSession.getUserTokens()) == null) {
					userTokens = new HashMap<>();
					httpSession.setUserTokens(userTokens);
				}
				
				// An absent or zero-length admin server is replaced with localhost, so each stored
				// token carries a non-empty admin host.
				if(apiToken.getTm1AdminServer() == null || apiToken.getTm1AdminServer().length() <= 0) {
					logger.debug("adminhost parameter is null, setting to 'localhost' instead");
					apiToken.setTm1AdminServer("localhost");	
				}

				// The key comes from the instance field inside the token body, not from a path
				// parameter, and an existing entry for that instance is overwritten.
				userTokens.put(apiToken.getInstance(), apiToken);
				

				return JsonResult.success(HttpServletResponse.SC_CREATED);

			} catch (Exception ex) {
				logger.error("save user token error [" + ex.getLocalizedMessage() + "]", ex);
				throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
						MessageBundle.getMessage(request.getServletContext(), "TM1WEBTOKENSAVINGERROR")
								+ ex.getLocalizedMessage()));
			}

		} catch (ApiException e) {
			throw e;
		} catch (Exception ex) {
			logger.error("error saving user token", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage()));
		}
	}

	/**
	 * Deletes an instance user token from the client session
	 * 
	 * @param instance - name of instance
	 */
	@SneakyThrows
	@RestAction(value = "${instance}/delete", method = "GET")
	public JsonResult deleteUserToken(@In String instance) {

		try {

			HttpProxySession httpSession = null;

			httpSession = HttpProxySession.getSession(request);

			if (httpSession == null) {
				throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED,
						MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
			}

			Map<String, UrlApiToken> userTokens;
			// Removing an instance that has no token, or having no map at all, still returns 204,
			// so repeating a delete gives the same result.
			if ((userTokens = httpSession.getUserTokens()) != null) {
				userTokens.remove(instance);
			}

			return JsonResult.success(HttpServletResponse.SC_NO_CONTENT);

		} catch (ApiException e) {
			throw e;
		} catch (Exception ex) {
			logger.error("error deleting user token", ex);
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage()));
		}
	}

}
