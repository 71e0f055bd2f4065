/*
 * Describes one member with its names, type, level, index and attribute values, its parent and
 * component members, a weight and a top-level number, plus show and collapse flags. Parents and
 * Components hold further Element objects, so one element can carry a tree of others. toString
 * prints only the names, type, level, index and attributes, and leaves out the related elements,
 * weight and flags.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public class Element {
	
	private String Name;
	private String UniqueName;
	private String Type;
	private int Level;
	private int Index;
	private Map<String, JsonElement> Attributes;
	/**
	 * A new element starts shown and not collapsed. TopLevel starts at -1 rather than 0, and
	 * Weight is a boxed Double that stays null until set, so unboxing it without a check throws
	 * NullPointerException.
	 */
	private boolean show = true;
	private boolean collapse = false;
	private Level memberLevel;
	private List<Element> Parents;
	private List<Element> Components;
	private int TopLevel = -1;
	private Double Weight;
	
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
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public int getLevel() {
		return Level;
	}
	public void setLevel(int level) {
		Level = level;
	}
	public int getIndex() {
		return Index;
	}
	public void setIndex(int index) {
		Index = index;
	}
	public Map<String, JsonElement> getAttributes() {
		return Attributes;
	}
	public void setAttributes(Map<String, JsonElement> attributes) {
		Attributes = attributes;
	}
	public List<Element> getParents() {
		return Parents;
	}
	public void setParents(List<Element> parents) {
		Parents = parents;
	}
	public List<Element> getComponents() {
		return Components;
	}
	public void setComponents(List<Element> components) {
		Components = components;
	}
	public Level getMemberLevel() {
		return memberLevel;
	}
	public void setMemberLevel(Level memberLevel) {
		this.memberLevel = memberLevel;
	}
	
	
	public Double getWeight() {
		return Weight;
	}
	public void setWeight(Double weight) {
		Weight = weight;
	}
	@Override
	public String toString() {
		return new StringBuilder("Element [Name=").append(Name).append(", UniqueName=").append(UniqueName)
				.append(", Type=").append(Type).append(", Level=").append(Level).append(", Index=").append(Index)
				.append(", Attributes=").append(Attributes).append("]").toString();
	}
	public int getTopLevel() {
		return TopLevel;
	}
	public void setTopLevel(int topLevel) {
		TopLevel = topLevel;
	}
	public boolean isShow() {
		return show;
	}
	public void setShow(boolean show) {
		this.show = show;
	}
	public boolean isCollapse() {
		return collapse;
	}
	public void setCollapse(boolean collapse) {
		this.collapse = collapse;
	}

}
