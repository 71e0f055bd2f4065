/*
 * Wraps an array of Dimension objects in a single value field with accessors and a readable
 * toString.
 */
package com.fenrano.rest.api.pojo;

import java.util.Arrays;

public class CubeDimensionsOData {
	
	private Dimension value[];

	public Dimension[] getValue() {
		return value;
	}

	public void setValue(Dimension[] value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Arrays.toString yields "null" when value was never set.
		return "CubeDimensionsOData [value=" + Arrays.toString(value) + "]";
	}
	
	
}
