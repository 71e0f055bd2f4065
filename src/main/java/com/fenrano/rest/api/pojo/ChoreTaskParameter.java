/*
 * A named chore task parameter whose Value is a Gson JsonPrimitive, so it can hold a string,
 * number or boolean as received without a fixed Java type.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonPrimitive;

public class ChoreTaskParameter {
	private String Name;
    private JsonPrimitive Value;
	
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	
	public JsonPrimitive getValue() {
		return Value;
	}
	public void setValue(JsonPrimitive value) {
		Value = value;
	}
	
	@Override
	public String toString() {
		return "ChoreTaskParameter [Name=" + Name + ", Value=" + Value + "]";
	}
}
