package com.fenrano.rest.api.pojo;

/**
 * An element name with the dimension and hierarchy it belongs to; the hierarchy starts as the
 * dimension's own.
 */
public class ElementMetadata {
	private String dimension;
	private String hierarchy;
	private String elementName;

	public ElementMetadata(String dimension, String elementName) {
		this.dimension = dimension;
		// Defaults to the dimension's own hierarchy; call setHierarchy for any other hierarchy.
		this.hierarchy = dimension;
		this.elementName = elementName;
	}

	public String getDimension() {
		return dimension;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	@Override
	public String toString() {
		return "ElementMetadata [dimension=" + dimension + ", hierarchy=" + hierarchy + ", elementName="
				+ elementName + "]";
	}

}
