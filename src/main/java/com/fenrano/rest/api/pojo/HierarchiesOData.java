/*
 * Wraps a list of Hierarchy objects in a field named value; the list is null until set.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class HierarchiesOData {
	
	private List<Hierarchy> value;

	public List<Hierarchy> getValue() {
		return value;
	}

	public void setValue(List<Hierarchy> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return new StringBuilder("HierarchiesOData [value=").append(value).append("]").toString();
	}

}
