package com.fenrano.rest.api.pojo;

import java.util.List;

/**
 * One dimension of a view definition: its hierarchy and the set it shows (a subset, an MDX set or
 * explicit elements), the alias to display and, on titles, the selected element.
 */
public class CanvasViewDimensionConfiguration {

	private String dimension;
	private String hierarchy;
	private String subset;
	private String alias;
	private String mdx;
	private String elementSelected;
	private List<String> elements;

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getSubset() {
		return subset;
	}

	public void setSubset(String subset) {
		this.subset = subset;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	public String getElementSelected() {
		return elementSelected;
	}

	public void setElementSelected(String elementSelected) {
		this.elementSelected = elementSelected;
	}

	/**
	 * Unlike the other view configuration, this list is not created on demand: it is null unless
	 * filled in, and otherwise returned as stored.
	 */
	public List<String> getElements() {
		return elements;
	}

	@Override
	public String toString() {
		return "CanvasViewDimensionConfiguration [dimension=" + dimension + ", hierarchy=" + hierarchy + ", subset="
				+ subset + ", alias=" + alias + ", mdx=" + mdx + ", elementSelected=" + elementSelected
				+ ", elements=" + elements + "]";
	}

}
