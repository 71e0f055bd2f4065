/*
 * Holds one subset element's name, type, level and index, and its attributes as a map from name to
 * raw Gson JSON value.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonElement;

import java.util.Map;

public class ViewAxisSubsetElementOData {

	public String Name;
	public String Type;
	public int Level;
	public int Index;

	public Map<String, JsonElement> Attributes;

	@Override
	public String toString() {
		return "SubsetElementOData [Name=" + Name + ", Type=" + Type + ", Level=" + Level + ", Index=" + Index
				+ ", Attributes=" + Attributes + "]";
	}

}
