package com.fenrano.rest.api.pojo;

/**
 * Admin console login: the user name and the Base64 encoded password.
 */
public class AppUserRequest {

	private String username;
	private String encryptedPassword;

	public String getUsername() {
		return username;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	@Override
	public String toString() {
		// Leaves the password out so it does not end up in logs.
		return "AppUserRequest [username=" + username + "]";
	}

}
