/*
 * Holds one dimension's name and unique name, its attribute values, its default hierarchy and the
 * list of its hierarchies; toString nests each Hierarchy's own toString output.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public class Dimension {
	
	/**
	 * If Gson fills this class with its default naming, these capitalized field names are the JSON
	 * keys it expects, so renaming one stops that key from being read.
	 */
	private String Name;
	private String UniqueName;
	/**
	 * Each value stays a Gson JsonElement and may be a string, number, boolean, object, array or
	 * JSON null, so readers must check which before converting.
	 */
	private Map<String, JsonElement> Attributes;
	private Hierarchy DefaultHierarchy;
	private List<Hierarchy> Hierarchies;
	
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getUniqueName() {
		return UniqueName;
	}
	public void setUniqueName(String uniqueName) {
		UniqueName = uniqueName;
	}
	public Map<String, JsonElement> getAttributes() {
		return Attributes;
	}
	public void setAttributes(Map<String, JsonElement> attributes) {
		Attributes = attributes;
	}
	public Hierarchy getDefaultHierarchy() {
		return DefaultHierarchy;
	}
	public void setDefaultHierarchy(Hierarchy defaultHierarchy) {
		DefaultHierarchy = defaultHierarchy;
	}
	public List<Hierarchy> getHierarchies() {
		return Hierarchies;
	}
	public void setHierarchies(List<Hierarchy> hierarchies) {
		Hierarchies = hierarchies;
	}
	@Override
	public String toString() {
		return new StringBuilder("Dimension [Name=").append(Name).append(", UniqueName=").append(UniqueName)
				.append(", Attributes=").append(Attributes).append(", DefaultHierarchy=").append(DefaultHierarchy)
				.append(", Hierarchies=").append(Hierarchies).append("]").toString();
	}

	
}
