/*
 * Filled in two steps: the page name, url and parameters have getters but no setters, so they come
 * only from the request body. The session id, open time, instance name and user names are then set
 * through setters and can be overwritten.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonElement;

import java.util.Date;

/**
 * A page visit: the page and its parameters from the browser, then the session, time, user and
 * instances filled in by the server.
 */
public class LogRequest {

	private String pageName;
	private String pageUrl;
	/**
	 * Kept as a raw JsonElement, so parameters of any JSON shape (object, array or primitive) are
	 * held as sent, without being mapped to a type.
	 */
	private JsonElement parameters;
	private String sessionId;
	private Date openTime;
	private String instanceName;
	private String userName;
	private String userFriendlyName;

	public String getPageName() {
		return pageName;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public JsonElement getParameters() {
		return parameters;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setOpenTime(Date openTime) {
		this.openTime = openTime;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserFriendlyName() {
		return userFriendlyName;
	}

	public void setUserFriendlyName(String userFriendlyName) {
		this.userFriendlyName = userFriendlyName;
	}

	@Override
	public String toString() {
		// Prints every field; parameters appears as its JSON text and openTime through
		// Date.toString, which uses the default time zone.
		return "LogRequest [pageName=" + pageName + ", pageUrl=" + pageUrl + ", parameters=" + parameters
				+ ", sessionId=" + sessionId + ", openTime=" + openTime + ", instanceName=" + instanceName
				+ ", userName=" + userName + ", userFriendlyName=" + userFriendlyName + "]";
	}

}
