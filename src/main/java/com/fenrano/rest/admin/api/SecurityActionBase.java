/*
 * Changes an admin console user's password in the application security store, but only after the
 * supplied current password matches the stored one.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.ActionBase;
import com.fenrano.rest.api.pojo.AppSecurity;
import com.fenrano.rest.api.pojo.AppUser;
import com.fenrano.rest.api.pojo.AppUserUpdateRequest;

import jodd.util.Base64;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Base action for security operations
 *
 */
public class SecurityActionBase extends ActionBase {

	private final Logger logger = LogManager.getLogger("SecurityActionBase");

	public SecurityActionBase() {
		super();
	}

	/**
	 * The parameter named request is the update body, while this.request is the servlet request
	 * that supplies the context. The user is found by exact, case-sensitive name. A missing user
	 * gives a 500 error, and a wrong current password gives 400.
	 */
	protected JsonResult updatePassword(AppUserUpdateRequest request) {
		AppSecurity security = AppSecurity.open(this.request.getServletContext());
		AppUser currentUser = null;

		// find user by name
		for (AppUser user : security.getUsers()) {
			if (user.getName().equals(request.getUsername())) {
				currentUser = user;
				break;
			}
		}

		if (currentUser == null) {
			return JsonResult.error(500,
					MessageBundle.getMessage(this.request.getServletContext(), "USERDOESNOTEXISTERROR"));
		}
		// check if password match
		else {
			// Both the old and new passwords arrive Base64-encoded and are decoded before they are
			// compared or stored. The store is saved only after a match, so a failed check leaves
			// it unchanged.
			AppUser foundUser = new AppUser(request.getUsername(),
					Base64.decodeToString(request.getEncryptedPassword()));
			if (currentUser.getPassword().equals(foundUser.getPassword())) {
				logger.debug("Password Matches. Updating with new password.");
				currentUser.setPassword(Base64.decodeToString(request.getEncryptedNewPassword()));
				security.save(this.request.getServletContext());

				// return success message
				return JsonResult.success();
			} else {
				return JsonResult.error(400, MessageBundle.getMessage(this.request.getServletContext(),
						"USERPASSWORDDOESNOTMATCHERROR"));
			}

		}

	}
}
