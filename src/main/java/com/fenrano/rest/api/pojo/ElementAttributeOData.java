/*
 * Holds rows as a list of maps from a key to a raw Gson JsonElement, so each value keeps its JSON
 * kind until a caller converts it.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public class ElementAttributeOData {

	private List<Map<String, JsonElement>> value;

	public List<Map<String, JsonElement>> getValue() {
		return value;
	}

	public void setValue(List<Map<String, JsonElement>> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return new StringBuilder("ElementAttributeOData [value=").append(value).append("]").toString();
	}

}
