/*
 * Holds two separate lists of Subset objects, Subsets and PrivateSubsets. Nothing here merges
 * them, so a caller wanting every subset must read both lists and handle either one being null.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class DimensionHierarchyCombinedSubsetsOData {
	
	private List<Subset> Subsets;
	private List<Subset> PrivateSubsets;
	
	public List<Subset> getSubsets() {
		return Subsets;
	}
	public void setSubsets(List<Subset> subsets) {
		Subsets = subsets;
	}
	public List<Subset> getPrivateSubsets() {
		return PrivateSubsets;
	}
	public void setPrivateSubsets(List<Subset> privateSubsets) {
		PrivateSubsets = privateSubsets;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("DimensionHierarchyCombinedSubsetsOData [Subsets=").append(Subsets)
				.append(", PrivateSubsets=").append(PrivateSubsets).append("]").toString();
	}

}
