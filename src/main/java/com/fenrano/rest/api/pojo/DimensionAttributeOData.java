/*
 * Wraps an AttributeOData array in one value field; setValue keeps the caller's array reference
 * rather than a copy.
 */
package com.fenrano.rest.api.pojo;

import java.util.Arrays;

public class DimensionAttributeOData {
	
	private AttributeOData value[];

	public AttributeOData[] getValue() {
		return value;
	}

	public void setValue(AttributeOData[] value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "DimensionAttributeOData [value=" + Arrays.toString(value) + "]";
	}
	
	
}
