package com.fenrano.rest.api.pojo;

/**
 * A path (a regular expression matched against the part after /api/rest/{instance}) and the HTTP
 * method allowed on it.
 */
public class RestPathEntry {

	/**
	 * This is a regular expression, so dots and question marks keep their regex meaning.
	 */
	private String path;
	private String method;

	public String getPath() {
		return path;
	}

	public String getMethod() {
		return method;
	}

	@Override
	public String toString() {
		return "RestPathEntry [path=" + path + ", method=" + method + "]";
	}

}
