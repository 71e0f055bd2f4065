/*
 * Carries the parameters for reading members of a dimension: hierarchy, attribute, subset, a
 * single element, a default element, an MDX expression, a filter, a batch size and two flags. The
 * three-argument constructor fills the inherited id and instance fields and the dimension, and
 * every other field keeps its default.
 */
package com.fenrano.rest.api.pojo;

import org.apache.commons.lang3.StringUtils;

public class ElementRequest extends BaseRequest {
	
	private String dimension;
	private String hierarchy;
	private String attribute;
	private String subset;
	private String element;
	private String defaultElement;
	private String mdx;
	private String filter;
	/**
	 * A new request has batchSize 0, and showHierarchy and elementsOnly both start false.
	 */
	private int batchSize = 0;
	private boolean showHierarchy = false;
	private boolean elementsOnly = false;
	
	public ElementRequest() {
		super();
	}
	
	public ElementRequest(String id, String instance, String dimension) {
		super();
		this.id = id;
		this.instance = instance;
		this.dimension = dimension;
	}
	
	public String getDimension() {
		return dimension;
	}
	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
	public String getHierarchy() {
		// Falls back to the dimension name when hierarchy is null or empty but, unlike
		// DimensionSubsetRequest, does not store it, so a later setDimension still changes the
		// result. For example, dimension "Product" with hierarchy "" returns "Product".
		if(StringUtils.isEmpty(hierarchy)){
			return dimension;
		}else{
			return hierarchy;
		}
	}
	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}
	
	public String getAttribute() {
		return attribute;
	}
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	public String getSubset() {
		return subset;
	}
	public void setSubset(String subset) {
		this.subset = subset;
	}
	public String getMdx() {
		return mdx;
	}
	public void setMdx(String mdx) {
		this.mdx = mdx;
	}
	public String getFilter() {
		return filter;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	public int getBatchSize() {
		return batchSize;
	}
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	public boolean isShowHierarchy() {
		return showHierarchy;
	}
	public void setShowHierarchy(boolean showHierarchy) {
		this.showHierarchy = showHierarchy;
	}
	public boolean isElementsOnly() {
		return elementsOnly;
	}
	public void setElementsOnly(boolean elementsOnly) {
		this.elementsOnly = elementsOnly;
	}

	public String getElement() {
		return element;
	}

	public void setElement(String element) {
		this.element = element;
	}

	public String getDefaultElement() {
		return defaultElement;
	}

	public void setDefaultElement(String defaultElement) {
		this.defaultElement = defaultElement;
	}

	/**
	 * Omits hierarchy and the inherited fields, so the printed text does not show which hierarchy
	 * getHierarchy would return.
	 */
	@Override
	public String toString() {
		return new StringBuilder("ElementRequest [dimension=").append(dimension).append(", attribute=")
				.append(attribute).append(", subset=").append(subset).append(", element=").append(element)
				.append(", defaultElement=").append(defaultElement).append(", mdx=").append(mdx).append(", filter=")
				.append(filter).append(", batchSize=").append(batchSize).append(", showHierarchy=")
				.append(showHierarchy).append(", elementsOnly=").append(elementsOnly).append("]").toString();
	}

}
