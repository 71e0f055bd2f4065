package com.fenrano.rest.api.pojo;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * A command to the browser's DevTools protocol: its id, method and parameters.
 */
public class ChromiumMessage {
	public int id;
	public String method;
	private JsonObject params = new JsonObject();

	public ChromiumMessage() {
	}

	/**
	 * Clears the parameters of the previous command.
	 */
	public void reset() {
		// Replaces the parameter object but keeps id and method, which the caller must set for
		// each command.
		params = new JsonObject();
	}

	public void addParam(String name, JsonPrimitive value) {
		// Adding a name that is already present replaces its earlier value.
		params.add(name, value);
	}

	@Override
	public String toString() {
		return "ChromiumMessage [id=" + id + ", method=" + method + ", params=" + params + "]";
	}

}
