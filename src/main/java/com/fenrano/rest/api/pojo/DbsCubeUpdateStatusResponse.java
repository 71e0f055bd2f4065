/*
 * Carries the outcome of updating one cube: the inherited instance field, the cube name, an
 * integer status code and an optional message, plus a sandbox name that only its setter fills. The
 * two constructors differ only in whether message is set, and toString leaves out the instance.
 */
package com.fenrano.rest.api.pojo;

public class DbsCubeUpdateStatusResponse extends BaseRequest {

	private String cube;
	private int statusCode;
	private String message;
	private String sandbox;
	
	
	
	/**
	 * Leaves message and sandbox null, so toString prints them as the text null.
	 */
	public DbsCubeUpdateStatusResponse(String instance, String cube, int statusCode) {
		super();
		this.instance = instance;
		this.cube = cube;
		this.statusCode = statusCode;
	}

	public DbsCubeUpdateStatusResponse(String instance, String cube, int statusCode, String message) {
		super();
		this.instance = instance;
		this.cube = cube;
		this.statusCode = statusCode;
		this.message = message;
	}
	
	public String getCube() {
		return cube;
	}
	public void setCube(String cube) {
		this.cube = cube;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getSandbox() {
		return sandbox;
	}

	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	@Override
	public String toString() {
		return new StringBuilder("DbsCubeUpdateStatusResponse [cube=").append(cube).append(", statusCode=")
				.append(statusCode).append(", message=").append(message).append(", sandbox=").append(sandbox)
				.append("]").toString();
	}

}
