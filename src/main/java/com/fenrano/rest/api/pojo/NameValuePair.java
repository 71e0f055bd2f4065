package com.fenrano.rest.api.pojo;

/**
 * A parameter name and its value.
 */
public class NameValuePair {
	/**
	 * The capitalised names are used as they stand; no accessors exist.
	 */
	private String Name;
	private String Value;

	@Override
	public String toString() {
		return "NameValuePair [Name=" + Name + ", Value=" + Value + "]";
	}

}
