/*
 * Carries one dimension's layout and set as plain fields, with setters for the values placed into
 * it and getters for dimension, hierarchy, subset, expression and selected. The expressions and
 * elements lists are created on the first read, so a caller never gets null from their getters.
 * toString prints every field, with each element in the form ArcViewDimensionElement gives it.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.rest.api.ViewRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * One dimension of a view definition as it is embedded in the text of an MDX view: its place in
 * the layout, its set (a subset or MDX expressions), the elements it holds and, on titles, the
 * selected element.
 */
public class ArcViewDimensionConfiguration {

	private String id;
	private String name;
	private String dimension;
	private String hierarchy;
	private int index;
	private ViewRegion location;
	private String subset;
	private String expression;
	private List<String> expressions;
	private ArcViewDimensionElement selected;
	private List<ArcViewDimensionElement> elements;
	/**
	 * A Boolean object rather than a primitive, so it stays null until setElementsLoaded is
	 * called, while index and count start at 0.
	 */
	private Boolean elementsLoaded;
	private int count;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDimension() {
		return dimension;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLocation(ViewRegion location) {
		this.location = location;
	}

	public String getSubset() {
		return subset;
	}

	public void setSubset(String subset) {
		this.subset = subset;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Creates the list on the first read and keeps it, so expressions added through the returned
	 * list are stored here; toString shows expressions=null before that read.
	 */
	public List<String> getExpressions() {
		if (expressions == null) {
			expressions = new ArrayList<String>();
		}
		return expressions;
	}

	public ArcViewDimensionElement getSelected() {
		return selected;
	}

	public void setSelected(ArcViewDimensionElement selected) {
		this.selected = selected;
	}

	/**
	 * Same lazy creation as getExpressions: elements added through the returned list are kept, and
	 * toString shows null until the first read.
	 */
	public List<ArcViewDimensionElement> getElements() {
		if (elements == null) {
			elements = new ArrayList<ArcViewDimensionElement>();
		}
		return elements;
	}

	public void setElementsLoaded(Boolean elementsLoaded) {
		this.elementsLoaded = elementsLoaded;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String toString() {
		// selected and elements print through ArcViewDimensionElement.toString, so each element
		// appears with its name and alias.
		return "ArcViewDimensionConfiguration [id=" + id + ", name=" + name + ", dimension=" + dimension
				+ ", hierarchy=" + hierarchy + ", index=" + index + ", location=" + location + ", subset=" + subset
				+ ", expression=" + expression + ", expressions=" + expressions + ", selected=" + selected
				+ ", elements=" + elements + ", elementsLoaded=" + elementsLoaded + ", count=" + count + "]";
	}

}
