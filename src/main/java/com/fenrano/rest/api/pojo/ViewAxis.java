/*
 * Describes one view axis by index, subset, hierarchy, dimension, alias, element count and
 * selected element, plus an element list and an MDX string. Only the element list and MDX have
 * setters. The rest keep their defaults (0 or null) unless set by reflection.
 */
package com.fenrano.rest.api.pojo;

import java.util.ArrayList;
import java.util.List;

public class ViewAxis {

	private int index;
	private String subset;
	private String hierarchy;
	private String dimension;
	private String alias;
	private int elementCount;
	private String selected;
	private List<SubsetElement> elements;
	private String elementMdx;
	
	public int getIndex() {
		return index;
	}

	public String getSubset() {
		return subset;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public String getDimension() {
		return dimension;
	}

	public int getElementCount() {
		return elementCount;
	}

	public String getSelected() {
		return selected;
	}

	public List<SubsetElement> getElements() {
		return elements;
	}

	/**
	 * Takes an ArrayList even though the field and getter use List, so a caller with another List
	 * type must copy it into an ArrayList first.
	 */
	public void setElements(ArrayList<SubsetElement> elements) {
		this.elements = elements;
	}

	public String getAlias() {
		return alias;
	}

	public String getElementMdx() {
		return elementMdx;
	}

	public void setElementMdx(String elementMdx) {
		this.elementMdx = elementMdx;
	}

	@Override
	public String toString() {
		return "ViewAxis [index=" + index + ", subset=" + subset + ", hierarchy=" + hierarchy + ", dimension="
				+ dimension + ", alias=" + alias + ", elementCount=" + elementCount + ", selected=" + selected
				+ ", elements=" + elements + ", elementMdx=" + elementMdx + "]";
	}

}
