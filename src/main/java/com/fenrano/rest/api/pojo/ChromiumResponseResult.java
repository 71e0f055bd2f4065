/*
 * Reply message holding a numeric id and a flat result map from keys to JSON primitive values.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonPrimitive;

import java.util.Map;

public class ChromiumResponseResult {
	public int id;
	public Map<String, JsonPrimitive> result;
	
	@Override
	public String toString() {
		return "ChromiumResponseResult [id=" + id + ", result=" + result + "]";
	}
}
