/*
 * Mutable holder of connection settings named instance, cam, username, password, admin server,
 * server and web URI, together with a session token and camPassport. Each field has a plain getter
 * and setter and stays null until its setter is called. Nothing here checks or links the values;
 * callers decide which ones must be filled before use.
 */
package com.fenrano.rest.api.pojo;

public class UrlApiToken {

	private String instance;
	private String cam;
	private String username;
	private String password;
	private String tm1AdminServer;
	private String tm1Server;
	private String tm1WebUri;
	
	/**
	 * These two are kept apart from the settings above. Both stay null until setSessionToken or
	 * setCamPassport is called.
	 */
	private String sessionToken;
	private String camPassport;

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTm1AdminServer() {
		return tm1AdminServer;
	}

	public void setTm1AdminServer(String tm1AdminServer) {
		this.tm1AdminServer = tm1AdminServer;
	}

	public String getTm1Server() {
		return tm1Server;
	}

	public void setTm1Server(String tm1Server) {
		this.tm1Server = tm1Server;
	}

	public String getCam() {
		return cam;
	}

	public void setCam(String cam) {
		this.cam = cam;
	}

	public String getTm1WebUri() {
		return tm1WebUri;
	}

	public void setTm1WebUri(String tm1WebUri) {
		this.tm1WebUri = tm1WebUri;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getCamPassport() {
		return camPassport;
	}

	public void setCamPassport(String camPassport) {
		this.camPassport = camPassport;
	}

	/**
	 * Lists every field except the password, so the password never appears in the printed text.
	 */
	@Override
	public String toString() {
		return "UrlApiToken [instance=" + instance + ", cam=" + cam + ", username=" + username + ", tm1AdminServer="
				+ tm1AdminServer + ", tm1Server=" + tm1Server + ", tm1WebUri=" + tm1WebUri + ", sessionToken="
				+ sessionToken + ", camPassport=" + camPassport + "]";
	}

}
