package com.fenrano.scheduler.pojo;

import com.google.gson.JsonPrimitive;

/**
 * A parameter of a process task and the value it runs with.
 */
public class TaskProcessParameter {
	private String name;
	/**
	 * JsonPrimitive keeps whether the value was a string, number or boolean.
	 */
	private JsonPrimitive value;

	public String getName() {
		return name;
	}

	public JsonPrimitive getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "TaskProcessParameter [name=" + name + ", value=" + value + "]";
	}

}
