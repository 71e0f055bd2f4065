package com.fenrano.rest.api.pojo;

/**
 * The dimension of a subset's hierarchy.
 */
public class SubsetHierarchyDimensionOData {
	/**
	 * The capitalised name is used as it stands; it is read only through getName.
	 */
	private String Name;

	public String getName() {
		return Name;
	}

	@Override
	public String toString() {
		return "SubsetHierarchyDimensionOData [Name=" + Name + "]";
	}

}
