/*
 * Serves the update action under /api/admin/users, which reads a user update request from the body
 * and hands it to the inherited updatePassword, returning that result unchanged.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.AppUserUpdateRequest;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/admin/users")
public class UserAction extends SecurityActionBase {

    private final Logger logger = LogManager.getLogger("UserAction");
    
    /**
     * Any failure, including one from updatePassword, is logged and returned as status 500 with
     * the localized login-failure message followed by the error text.
     */
    @SneakyThrows
    @RestAction(value="update", method="POST")
    public JsonResult updateUserInfo() {
        try {
            AppUserUpdateRequest user = body(AppUserUpdateRequest.class);
            logger.debug("updationg user - "+user);
            return updatePassword(user);
        } catch (Exception e) {
            logger.error("Unable to update user info ["+e.getLocalizedMessage()+"]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "AUTHORIZATIONLOGINFAILED")+e.getLocalizedMessage()));
        }
    }

}
