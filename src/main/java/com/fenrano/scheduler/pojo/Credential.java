/*
 * Mutable holder for one instance's login details: namespace, user name, password, an encrypted
 * credential and the useCAM flag. It offers a no-argument constructor with setters and an
 * all-fields constructor. Nothing is validated, so any field may be null.
 */
package com.fenrano.scheduler.pojo;

public class Credential {

	private String instance;

	private String camNamespace;

	private String userName;

	private String password;

	private String encryptedCredential;

	/**
	 * Boxed Boolean, so it can be null as well as true or false; callers that unbox it must handle
	 * null.
	 */
	private Boolean useCAM;

	public Credential() {
	}

	public Credential(final String instance, final String camNamespace, final String userName, final String password,
			final String encryptedCredential, final Boolean useCAM) {
		this.instance = instance;
		this.camNamespace = camNamespace;
		this.userName = userName;
		this.password = password;
		this.encryptedCredential = encryptedCredential;
		this.useCAM = useCAM;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getCamNamespace() {
		return camNamespace;
	}

	public void setCamNamespace(String camNamespace) {
		this.camNamespace = camNamespace;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean getUseCAM() {
		return useCAM;
	}

	public void setUseCAM(Boolean useCAM) {
		this.useCAM = useCAM;
	}

	public String getEncryptedCredential() {
		return encryptedCredential;
	}

	public void setEncryptedCredential(String encryptedCredential) {
		this.encryptedCredential = encryptedCredential;
	}

}
