/*
 * Pairs a subset with a selected element as public fields.
 */
package com.fenrano.rest.api.pojo;

public class ViewAxisOData {

	public ViewAxisSubsetOData Subset;
	public ViewAxisSubsetSelectedElementOData Selected;

	@Override
	public String toString() {
		// Prints only the subset, not Selected.
		return "ViewAxisOData [Subset=" + Subset + "]";
	}

}
