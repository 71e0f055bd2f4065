/*
 * Holds an array of SubsetAliasOData entries, stored and returned by reference with no copying.
 */
package com.fenrano.rest.api.pojo;

public class SubsetCheckOData {

	private SubsetAliasOData[] Subsets;

	public SubsetAliasOData[] getSubsets() {
		return Subsets;
	}

	public void setSubsets(SubsetAliasOData[] subsets) {
		Subsets = subsets;
	}

}
