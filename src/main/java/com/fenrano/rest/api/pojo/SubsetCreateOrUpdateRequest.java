package com.fenrano.rest.api.pojo;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A subset to create or replace, either from explicit elements (or their aliases) or from an MDX
 * expression.
 */
public class SubsetCreateOrUpdateRequest extends BaseRequest {

	private String name;
	private String dimension;
	private String hierarchy;
	private String mdx;
	private String alias;
	private List<String> elementsOrAliases;

	public String getName() {
		return name;
	}

	public String getDimension() {
		return dimension;
	}

	/**
	 * An empty or null hierarchy resolves to the dimension name.
	 */
	public String getHierarchy() {
		// isEmpty treats null and "" alike, but whitespace such as " " is not empty and is
		// returned unchanged. For example, dimension "Region" with hierarchy null gives "Region".
		if (StringUtils.isEmpty(hierarchy)) {
			return dimension;
		}
		return hierarchy;
	}

	public String getMdx() {
		return mdx;
	}

	public String getAlias() {
		return alias;
	}

	public List<String> getElementsOrAliases() {
		return elementsOrAliases;
	}

	@Override
	public String toString() {
		// Prints the raw hierarchy field, so a missing one shows as null rather than the dimension
		// name.
		return "SubsetCreateOrUpdateRequest [instance=" + instance + ", name=" + name + ", dimension=" + dimension
				+ ", hierarchy=" + hierarchy + ", mdx=" + mdx + ", alias=" + alias + ", elementsOrAliases="
				+ elementsOrAliases + "]";
	}

}
