/*
 * Holds the state, code and AppBaseUrl of an OIDC authorization step behind getters and setters;
 * toString prints all three, code included.
 */
package com.fenrano.rest.api.pojo;

public class OIDCAuthorizeFlow {
	private String state;
	private String code;
	private AppBaseUrl appBaseUrl;
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public AppBaseUrl getAppBaseUrl() {
		return appBaseUrl;
	}
	public void setAppBaseUrl(AppBaseUrl appBaseUrl) {
		this.appBaseUrl = appBaseUrl;
	}
	@Override
	public String toString() {
		return "OIDCAuthorizeFlow [state=" + state + ", code=" + code + ", appBaseUrl=" + appBaseUrl + "]";
	}

}
