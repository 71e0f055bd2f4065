/*
 * Wraps the value list of view definitions, the shape of an OData collection; value stays null
 * until set.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class ViewsOData {

	private List<ViewDefinitionOData> value;

	public List<ViewDefinitionOData> getValue() {
		return value;
	}

	public void setValue(List<ViewDefinitionOData> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ViewsOData [value=" + value + "]";
	}
}
