/*
 * OData collection wrapper whose value list holds Cube entries; getValue returns the list itself,
 * which is null until set.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class CubesOData {
	private List<Cube> value;

	public List<Cube> getValue() {
		return value;
	}

	public void setValue(List<Cube> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "CubesOData [value=" + value + "]";
	}
}
