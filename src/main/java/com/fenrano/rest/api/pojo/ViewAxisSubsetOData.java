/*
 * Describes a subset by name, alias, expression, elements array, hierarchy and element count.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class ViewAxisSubsetOData {

	public String Name;
	public String Alias;
	public String Expression;

	public ViewAxisSubsetElementOData[] Elements;
	public ViewAxisSubsetHierarchyOData Hierarchy;

	@SerializedName("Elements@odata.count")
	public int elementCount = -1;

	@Override
	public String toString() {
		return "SubsetOData [Name=" + Name + ", Alias=" + Alias + ", Expression=" + Expression + ", Elements="
				+ Arrays.toString(Elements) + ", Hierarchy=" + Hierarchy + ", elementCount=" + elementCount + "]";
	}

}
