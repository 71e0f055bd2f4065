/*
 * Copies the status code, body bytes, Set-Cookie, WWW-Authenticate and Location headers and the
 * request URL out of either an OkHttp or a jodd response, so callers read one shape whichever
 * client produced it.
 */
package com.fenrano.rest;

import java.io.IOException;

import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

public class Response {
	
	private int code;
	private ResponseBody body;
	private String setCookie;
	private String wwwAuthenticate;
	private String location;
	private String url;
	
	public Response(okhttp3.Response res) {
		try {
			code = res.code();
			// An IOException from reading the body is swallowed, leaving body, headers and url
			// null while code is already set; the finally block still closes the body.
			body = new ResponseBody(res.body().bytes());
			setCookie = res.header("Set-Cookie");
			wwwAuthenticate = res.header("WWW-Authenticate");
		    location = res.header("Location");
			url = res.request().url().toString();
		} catch (IOException ignore) {
		} finally {
			res.body().close();
		}
	}
	
	public Response(HttpRequest req, HttpResponse res) {
		code = res.statusCode();
		body = new ResponseBody(res.bodyBytes());
		setCookie = res.header("Set-Cookie");
		wwwAuthenticate = res.header("WWW-Authenticate");
	    location = res.header("Location");
		url = req.url();
	}
	
	public int code() {
		return code;
	}
	
	public ResponseBody body() {
		return body;
	}
	
	public String setCookie() {
		return setCookie;
	}
	
	public String getWwwAuthenticate() {
		return wwwAuthenticate;
	}
	
	public String url() {
		return url;
	}
	
	public String getLocation() {
		return location;
	}
	
	public boolean isSuccessful() {
		// Any 2xx status counts as success; redirects such as 302 do not.
		return code >= 200 && code < 300;
	}
	
}
