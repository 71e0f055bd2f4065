/*
 * Adds the dimension, element, attribute and value to the id and instance inherited from
 * BaseRequest, all read only through getters.
 */
package com.fenrano.rest.api.pojo;

/**
 * The value to write to an attribute of an element.
 */
public class ElementAttributeSaveRequest extends BaseRequest {

	private String dimension;
	private String element;
	private String attribute;
	private String value;

	public String getDimension() {
		return dimension;
	}

	public String getElement() {
		return element;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Prints the inherited instance but not the inherited id.
		return "ElementAttributeSaveRequest [instance=" + instance + ", dimension=" + dimension + ", element="
				+ element + ", attribute=" + attribute + ", value=" + value + "]";
	}

}
