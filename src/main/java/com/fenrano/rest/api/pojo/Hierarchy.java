package com.fenrano.rest.api.pojo;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/**
 * A hierarchy of a dimension. Capitalised fields match the JSON property names.
 */
public class Hierarchy {
	private String Name;
	private String UniqueName;
	/**
	 * Boxed, so a missing value stays null and is not read as 0 or false. The same holds for
	 * Structure and Visible.
	 */
	private Integer Cardinality;
	private Integer Structure;
	private Boolean Visible;
	/**
	 * Values are kept as raw JSON because their types differ from one attribute to the next.
	 */
	private Map<String, JsonElement> Attributes;
	private List<Subset> Subsets;
	private List<Subset> PrivateSubsets;
	/**
	 * Each attribute as its raw JSON keys, such as Name and Type.
	 */
	private List<Map<String, JsonElement>> ElementAttributes;

	public String getName() {
		return Name;
	}

	public List<Map<String, JsonElement>> getElementAttributes() {
		return ElementAttributes;
	}

	@Override
	public String toString() {
		return "Hierarchy [Name=" + Name + ", UniqueName=" + UniqueName + ", Cardinality=" + Cardinality
				+ ", Structure=" + Structure + ", Visible=" + Visible + ", Attributes=" + Attributes + ", Subsets="
				+ Subsets + ", PrivateSubsets=" + PrivateSubsets + ", ElementAttributes=" + ElementAttributes + "]";
	}

}
