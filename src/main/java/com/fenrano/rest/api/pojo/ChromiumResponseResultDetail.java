/*
 * Same id and result shape as ChromiumResponseResult, except that each result entry is itself a
 * map of primitives, one level deeper.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonPrimitive;

import java.util.Map;

public class ChromiumResponseResultDetail {
	public int id;
	public Map<String, Map<String, JsonPrimitive>> result;
	
	@Override
	public String toString() {
		return "ChromiumResponseResultDetail [id=" + id + ", result=" + result + "]";
	}
}
