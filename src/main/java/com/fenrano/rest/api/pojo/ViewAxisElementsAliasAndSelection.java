/*
 * Bundles a list of elements with the name of the selected element and an alias set, each behind a
 * getter and setter.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class ViewAxisElementsAliasAndSelection {

	private List<Element> elements;
	private String elementNameSelected;
	private String aliasSet;

	/**
	 * Leaves every field null, so callers set each one they need through its setter before reading
	 * it.
	 */
	public ViewAxisElementsAliasAndSelection() {
	}

	public List<Element> getElements() {
		return elements;
	}

	public void setElements(List<Element> elements) {
		this.elements = elements;
	}

	public String getElementNameSelected() {
		return elementNameSelected;
	}

	public void setElementNameSelected(String elementNameSelected) {
		this.elementNameSelected = elementNameSelected;
	}

	public String getAliasSet() {
		return aliasSet;
	}

	public void setAliasSet(String aliasSet) {
		this.aliasSet = aliasSet;
	}

	@Override
	public String toString() {
		return "ViewAxisElementsAliasAndSelection [elements=" + elements + ", elementNameSelected="
				+ elementNameSelected + ", aliasSet=" + aliasSet + "]";
	}

}
