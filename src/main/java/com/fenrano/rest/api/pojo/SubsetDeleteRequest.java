package com.fenrano.rest.api.pojo;

import org.apache.commons.lang3.StringUtils;

/**
 * A subset to delete.
 */
public class SubsetDeleteRequest extends BaseRequest {

	private String dimension;
	private String hierarchy;
	private String subset;

	public String getDimension() {
		return dimension;
	}

	/**
	 * An empty or null hierarchy resolves to the dimension name.
	 */
	public String getHierarchy() {
		// Whitespace-only text is not empty for isEmpty, so it is returned as it is.
		if (StringUtils.isEmpty(hierarchy)) {
			return dimension;
		}
		return hierarchy;
	}

	public String getSubset() {
		return subset;
	}

	@Override
	public String toString() {
		// Prints the raw field, not the hierarchy that getHierarchy resolves.
		return "SubsetDeleteRequest [instance=" + instance + ", dimension=" + dimension + ", hierarchy=" + hierarchy
				+ ", subset=" + subset + "]";
	}

}
