/*
 * Pairs an outgoing jodd HTTP request with its response, which stays null until complete stores
 * one; isComplete reports whether that has happened.
 */
package com.fenrano.rest;

import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

public class Request {
	private HttpRequest request;
	private HttpResponse response;
	
	public Request(HttpRequest request) {
		this.request = request;
	}
	
	public HttpRequest request() {
		return this.request;
	}
	
	public HttpResponse response() {
		return this.response;
	}
	
	public synchronized void complete(HttpResponse response) {
		this.response = response;
	}
	
	public boolean isComplete() {
		if (this.response != null) {
			return true;
		}
		
		return false;
	}
}
