/*
 * Gson target for the version details that a Chromium DevTools endpoint reports, including the
 * webSocketDebuggerUrl used to open a debugging connection.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

public class ChromiumBrowser {
	public String Browser;
	/**
	 * SerializedName maps hyphenated JSON keys, which cannot be Java identifiers, onto these
	 * public fields.
	 */
	@SerializedName("Protocol-Version")
	public String ProtocolVersion;
	@SerializedName("User-Agent")
	public String UserAgent;
	@SerializedName("V8-Version")
	public String V8Version;
	@SerializedName("WebKit-Version")
	public String WebKitVersion;
	public String webSocketDebuggerUrl;
	
	@Override
	public String toString() {
		return "ChromiumBrowser [Browser=" + Browser + ", ProtocolVersion="
				+ ProtocolVersion + ", UserAgent=" + UserAgent
				+ ", V8Version=" + V8Version + ", WebKitVersion="
				+ WebKitVersion + ", webSocketDebuggerUrl="
				+ webSocketDebuggerUrl + "]";
	}
}
