/*
 * Mutable bean carrying connection settings (instance, namespace, user name, password, an
 * encrypted credentials string and a useCAM flag) through plain getters and setters.
 */
package com.fenrano.scheduler.pojo;

public class Credentials {
	private String instance;
	private String camNamespace;
	private String userName;
	private String password;
	private String encryptedCredentials;
	/**
	 * Boxed Boolean, so it stays null until set; unboxing a null value in a boolean context throws
	 * NullPointerException.
	 */
	private Boolean useCAM;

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

	public String getEncryptedCredentials() {
		return encryptedCredentials;
	}

	public void setEncryptedCredentials(String encryptedCredentials) {
		this.encryptedCredentials = encryptedCredentials;
	}
}
