/*
 * Holds the parts of one request: a method, a relative URL, lists of header and cookie strings,
 * and a data string. It declares no toString, so printing it gives Object's default
 * class-name-and-hash form.
 */
package com.fenrano.rest.api.pojo;

import java.util.ArrayList;

public class TM1Request {

	private String method;
	private String relativeUrl;
	/**
	 * Declared as ArrayList rather than List, so these setters accept only ArrayList instances;
	 * both lists are kept by reference.
	 */
	private ArrayList<String> arrHeaders;
	private ArrayList<String> arrCookies;
	private String data;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getRelativeUrl() {
		return relativeUrl;
	}

	public void setRelativeUrl(String relativeUrl) {
		this.relativeUrl = relativeUrl;
	}

	public ArrayList<String> getArrHeaders() {
		return arrHeaders;
	}

	public void setArrHeaders(ArrayList<String> arrHeaders) {
		this.arrHeaders = arrHeaders;
	}

	public ArrayList<String> getArrCookies() {
		return arrCookies;
	}

	public void setArrCookies(ArrayList<String> arrCookies) {
		this.arrCookies = arrCookies;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
