/*
 * Wraps a list of Dimension objects in a field named value; the list is null until set.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class DimensionsOData {

	private List<Dimension> value;

	public List<Dimension> getValue() {
		return value;
	}

	public void setValue(List<Dimension> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return new StringBuilder("DimensionsOData [value=").append(value).append("]").toString();
	}

}
