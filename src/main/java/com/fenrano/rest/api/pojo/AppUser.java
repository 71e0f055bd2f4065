package com.fenrano.rest.api.pojo;

import com.fenrano.CanvasSecurityUtils;

/**
 * An admin console user; the password is kept encrypted behind a one-character "@" prefix.
 */
public class AppUser {

	private String name;
	private String password;

	public AppUser(String name, String password) {
		this.name = name;
		setPassword(password);
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stores the plain password in its encrypted form.
	 */
	public void setPassword(String password) {
		// Each call encrypts what it is given. Passing getPassword() back in would encrypt the
		// already encrypted value again.
		this.password = "@" + CanvasSecurityUtils.encrypt(password);
	}

	@Override
	public String toString() {
		// Leaves the password out so it does not end up in logs.
		return "AppUser [name=" + name + "]";
	}

}
