package com.fenrano.rest.api.pojo;

/**
 * An element attribute of a dimension.
 */
public class AttributeOData {
	/**
	 * Capitalised to match the JSON names. There are no accessors, so these fields are read only
	 * through toString.
	 */
	private String Name;
	private String Type;

	@Override
	public String toString() {
		return "AttributeOData [Name=" + Name + ", Type=" + Type + "]";
	}

}
