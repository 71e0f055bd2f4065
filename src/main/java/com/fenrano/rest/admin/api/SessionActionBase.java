/*
 * Handles admin console sign-in. validateUser checks Base64-encoded credentials against the users
 * in the application security store and, on a match, puts that user in the proxy session.
 * isCurrentUserAuthorized later reads the session to see whether such a user is present.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.ActionBase;
import com.fenrano.rest.api.pojo.AppSecurity;
import com.fenrano.rest.api.pojo.AppUser;
import com.fenrano.rest.api.pojo.AppUserRequest;

import jodd.util.Base64;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class manages user logging into admin console rest service
 *
 */
public class SessionActionBase extends ActionBase{
	private final Logger logger = LogManager.getLogger("SessionActionBase");
    public SessionActionBase() {
        super();
    }
    
    /**
     * Check if admin console user has logged in
     */
    protected boolean isCurrentUserAuthorized(){
    	logger.debug("checking if current user has already log in as admin");
    	HttpProxySession session = getSession();
    	if(session.getAppUser() != null){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * Validating provide user credentials
     */
    protected JsonResult validateUser(AppUserRequest body){
    	AppSecurity security = AppSecurity.open(request.getServletContext());
    	// Both the name and the decoded password must equal a stored user's values exactly. The
    	// first match is put in the session and ends the loop. Otherwise a 400 error with a
    	// localized message is returned and the session is not touched.
    	AppUser inputUser = new AppUser(body.getUsername(), Base64.decodeToString(body.getEncryptedPassword()));
    	HttpProxySession session;
    	for (AppUser user : security.getUsers()) {
            if (user.getName().equals(inputUser.getName()) && inputUser.getPassword().equals(user.getPassword())) {
            	session = getSession();
            	session.setAppUser(user);
                return JsonResult.success();
            }
        }
    	
    	return JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(),"AUTHORIZATIONINCORRECTLOGINERROR"));
    }
}
