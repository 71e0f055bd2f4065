/*
 * Holds an array of Application entries in one field named value.
 */
package com.fenrano.rest.api.pojo;

public class ApplicationOData {

	private Application[] value;

	public Application[] getValue() {
		return value;
	}

	public void setValue(Application[] value) {
		this.value = value;
	}
	
}
