/*
 * Session state for a task's HTTP calls: a CSRF token and a list of jodd cookies, set and read as
 * plain fields. toString prints both, the token value included.
 */
package com.fenrano.scheduler.pojo;

import java.util.List;

import jodd.http.Cookie;

public class TaskSession {

	private String csrfToken;

	private List<Cookie> cookies;

	public String getCsrfToken() {
		return csrfToken;
	}

	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}

	public List<Cookie> getCookies() {
		return cookies;
	}

	public void setCookies(List<Cookie> cookies) {
		this.cookies = cookies;
	}

	@Override
	public String toString() {
		return "TaskSession [csrfToken=" + csrfToken + ", cookies=" + cookies + "]";
	}

}
