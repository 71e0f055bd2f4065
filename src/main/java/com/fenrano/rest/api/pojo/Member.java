/*
 * A node in a member tree: name, unique name, type, ordinal, placeholder flag, weight, a string
 * attribute map and links to an Element, a Level, a parent Member and child Members, each behind a
 * plain getter and setter. Parent and Children let members link upward and downward, and toString
 * follows both links.
 */
package com.fenrano.rest.api.pojo;

import java.util.Arrays;
import java.util.Map;

public class Member {

	private String Name;
	private String UniqueName;
	private String Type;
	/**
	 * Stays 0 until set, as does Weight at 0.0 and IsPlaceholder at false.
	 */
	private int Ordinal;
	private boolean IsPlaceholder;
	private double Weight;
	/**
	 * Holds whatever map is passed in; the getter returns that same map, so callers can change it
	 * in place.
	 */
	private Map<String, String> Attributes;
	private Element Element;
	private Member Parent;
	private Member[] Children;
	private Level Level;
	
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
	public int getOrdinal() {
		return Ordinal;
	}
	public void setOrdinal(int ordinal) {
		Ordinal = ordinal;
	}
	public boolean isIsPlaceholder() {
		return IsPlaceholder;
	}
	public void setIsPlaceholder(boolean isPlaceholder) {
		IsPlaceholder = isPlaceholder;
	}
	public double getWeight() {
		return Weight;
	}
	public void setWeight(double weight) {
		Weight = weight;
	}
	public Map<String, String> getAttributes() {
		return Attributes;
	}
	public void setAttributes(Map<String, String> attributes) {
		Attributes = attributes;
	}
	public Element getElement() {
		return Element;
	}
	public void setElement(Element element) {
		Element = element;
	}
	public Member getParent() {
		return Parent;
	}
	public void setParent(Member parent) {
		Parent = parent;
	}
	/**
	 * Returns the stored array, not a copy, so edits to its slots change this member's children.
	 */
	public Member[] getChildren() {
		return Children;
	}
	public void setChildren(Member[] children) {
		Children = children;
	}
	public Level getLevel() {
		return Level;
	}
	public void setLevel(Level level) {
		Level = level;
	}
	@Override
	public String toString() {
		// Expands Parent and each child through their own toString, so the text grows with the
		// linked tree; a parent that also lists this member in Children leads printing back here
		// again and again.
		return "Member [Name=" + Name + ", UniqueName=" + UniqueName + ", Type=" + Type + ", Ordinal=" + Ordinal
				+ ", IsPlaceholder=" + IsPlaceholder + ", Weight=" + Weight + ", Attributes=" + Attributes
				+ ", Element=" + Element + ", Parent=" + Parent + ", Children=" + Arrays.toString(Children) + ", Level="
				+ Level + "]";
	}
	
	
	
		
	
}
