/*
 * Holds a hierarchy name and a SubsetHierarchyDimensionOData dimension, each behind a getter and
 * setter. Both are null until set, and toString shows both.
 */
package com.fenrano.rest.api.pojo;

public class ViewAxisSubsetHierarchyOData {

	private String Name;
	private SubsetHierarchyDimensionOData Dimension;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public SubsetHierarchyDimensionOData getDimension() {
		return Dimension;
	}

	public void setDimension(SubsetHierarchyDimensionOData dimension) {
		Dimension = dimension;
	}

	@Override
	public String toString() {
		return "SubsetHierarchyOData [Name=" + Name + ", Dimension=" + Dimension + "]";
	}

}
