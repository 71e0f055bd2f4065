/*
 * Wraps an array of Element objects in a field named value.
 */
package com.fenrano.rest.api.pojo;

public class ElementOData {

	private Element[] value;

	public Element[] getValue() {
		return value;
	}
	public void setValue(Element[] value) {
		this.value = value;
	}

}
