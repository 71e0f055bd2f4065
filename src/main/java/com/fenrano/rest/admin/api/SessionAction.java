/*
 * Provides REST endpoints under /api/admin/sessions to log in, log out and check whether the
 * current session is authorized. The credential check and the authorization test are the inherited
 * validateUser and isCurrentUserAuthorized, and logout works on the HttpProxySession of the
 * request. Each endpoint logs an unexpected exception and answers with a 500 built from the
 * localized AUTHORIZATIONLOGINFAILED message followed by the exception text.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.AppUserRequest;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * SessionAction
 * - provides rest api access to allow you manage your site sessions
 */
@MadvocAction("/api/admin/sessions")
public class SessionAction extends SessionActionBase {
    //logger for catching exceptions
    private final Logger logger = LogManager.getLogger("SessionAction");

    @RestAction(value = "login", method = "POST")
    public JsonResult login() {
        try {
            final AppUserRequest userRequest = body(AppUserRequest.class);
            logger.debug("checking if user [" + userRequest.getUsername() + "] is authorised");
            // Whatever JsonResult validateUser builds, success or error, is returned to the client
            // as it stands.
            return validateUser(userRequest);
        } catch (final Exception e) {
            logger.error("Unable to login user [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "AUTHORIZATIONLOGINFAILED") + e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "logout", method = "GET")
    public JsonResult logout() {
        try {
            HttpProxySession session = HttpProxySession.getSession(request);
            // Only the application user is cleared from the proxy session; the session itself is
            // kept.
            session.setAppUser(null);
            return JsonResult.success();
        } catch (final Exception e) {
            logger.error("Unable to login user [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "AUTHORIZATIONLOGINFAILED") + e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "check", method = "GET")
    public JsonResult checkAuthorization() {
        try {
            if (isCurrentUserAuthorized()) {
                return JsonResult.success();
            }
            // An unauthorized session gets a 403 result that is returned, not thrown, so it does
            // not go through the catch block.
            return JsonResult.error(403, MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED"));
        } catch (final Exception e) {
            logger.error("Unable to login user [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "AUTHORIZATIONLOGINFAILED") + e.getLocalizedMessage()));
        }
    }
}
