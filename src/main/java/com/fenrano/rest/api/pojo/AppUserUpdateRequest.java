/*
 * Update request that adds a new-password string, held exactly as received, to the fields
 * inherited from AppUserRequest.
 */
package com.fenrano.rest.api.pojo;

public class AppUserUpdateRequest extends AppUserRequest {
	
	private String encryptedNewPassword;

	public String getEncryptedNewPassword() {
		return encryptedNewPassword;
	}

	public void setEncryptedNewPassword(String encryptedNewPassword) {
		this.encryptedNewPassword = encryptedNewPassword;
	}

}
