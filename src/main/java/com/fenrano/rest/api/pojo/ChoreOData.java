/*
 * OData collection wrapper whose value list holds Chore entries; getValue returns that list
 * itself, which is null until set.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class ChoreOData {
	private List<Chore> value;

	public List<Chore> getValue() {
		return value;
	}

	public void setValue(List<Chore> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ChoreOData [value=" + value + "]";
	}
}
