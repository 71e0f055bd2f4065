/*
 * Holds one login: namespace, user name and password. The password is kept in its encrypted form
 * and is decrypted on every getPassword call.
 */
package com.fenrano.rest;

import com.fenrano.CanvasSecurityUtils;

public class Credential {
	private String namespace;
	private String userName;
	private String password;

	public Credential(String namespace, String userName, String password) {
		this.namespace = namespace;
		this.userName = userName;
		this.password = CanvasSecurityUtils.encrypt(password);
	}

	/**
	 * Stores the password as given, yet getPassword still decrypts it, so this form expects an
	 * already encrypted value; namespace stays null.
	 */
	public Credential(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return CanvasSecurityUtils.decrypt(password);
	}
}
