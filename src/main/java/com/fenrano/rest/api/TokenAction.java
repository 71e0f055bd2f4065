/*
 * Answers a GET on /api/sec with success or a 401, deciding whether the caller may proceed. With
 * an instance parameter it probes that instance's /Configuration through executeGet. Without one
 * it looks in the proxy session for any logged-in user session and, failing that, for the current
 * HTTP session id in the servlet-context printing list. An ApiException passes through unchanged,
 * while any other exception becomes a 400.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.Session;

import java.util.List;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction(value = "/api/sec")
public class TokenAction extends ActionBase {
	private final Logger logger = LogManager.getLogger("TokenAction");

	@RestAction(value = "#", method = "GET")
	public JsonResult userInfo() {
		String strInstanceName;

		try {
			strInstanceName = request.getParameter("instance");

			// An empty parameter counts as absent and falls through to the session checks;
			// surrounding whitespace is trimmed before the instance call.
			if (strInstanceName != null && strInstanceName.length() > 0) {
				final Response response;

				response = executeGet(strInstanceName.trim(), "/Configuration");

				// Only the status of the reply decides the outcome; the response body is never
				// read.
				if (response.isSuccessful()) {
				} else {
					throw new ApiException(JsonResult.error(401, MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
				}

				return JsonResult.success();
			} else {
				final HttpProxySession session;

				session = HttpProxySession.getSession(request);
				if (session != null && session.getUserSessions() != null) {
					Session userSession;
					boolean bFoundLoggedIn;

					bFoundLoggedIn = false;
					// One logged-in entry among the user sessions is enough, so the loop stops at
					// the first one found.
					for (String key : session.getUserSessions().keySet()) {
						userSession = session.getUserSessions().get(key);
						if (userSession.isLoggedIn()) {
							bFoundLoggedIn = true;
							break;
						}
					}

					boolean bIsPrinting;
					bIsPrinting = false;

					if (!bFoundLoggedIn) {
						// Without a logged-in session, the request is only allowed
						// when this HTTP session is registered for printing.
						List<String> printers;
						String strSessionId;

						// The attribute is cast unchecked to a list of HTTP session ids; a null or
						// empty list leaves bIsPrinting false.
						printers = (List<String>) request.getServletContext().getAttribute(MdxQueries.PRINTING_ATTRIBUTE);
						strSessionId = request.getSession().getId();

						logger.debug("On Request: " + strSessionId);
						logger.debug("On Session: " + request.getServletContext().getAttribute(MdxQueries.PRINTING_ATTRIBUTE));

						if (printers != null && !printers.isEmpty()) {
							for (String sessionID : printers) {
								// Ids are compared ignoring case, so a stored ABC12 matches a
								// request session id abc12.
								if (StringUtils.equalsIgnoreCase(strSessionId, sessionID)) {
									bIsPrinting = true;
									logger.debug("On Request: " + request.getSession().getId() + ", and is found to be used for PRINTING.");
									break;
								}
							}
						}
					}

					if (bFoundLoggedIn == false && bIsPrinting == false) {
						throw new ApiException(JsonResult.error(401, MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
					}

					return JsonResult.success();
				} else {
					// A missing proxy session, or one with no user-session map, is rejected the
					// same way as a failed check.
					throw new ApiException(JsonResult.error(401, MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
				}
			}
		} catch (ApiException e) {
			throw e;

		} catch (Exception ex) {
			logger.error("Unable to secure request [" + ex.getLocalizedMessage() + "]", ex);

			// The error text is the localised SESSIONSECURITYERROR message with the exception
			// message appended directly, with no separator.
			throw new ApiException(JsonResult.error(400
					, MessageBundle.getMessage(request.getServletContext(), "SESSIONSECURITYERROR") + ex.getLocalizedMessage()));
		}
	}
}
