/*
 * Carries options for listing dimensions: a dimensionFilter string, an odataQuery string and three
 * boolean flags. toString prints these five fields but not the inherited ones.
 */
package com.fenrano.rest.api.pojo;

public class DimensionRequest extends BaseRequest {
	
	private String dimensionFilter;
	private String odataQuery;
	/**
	 * A new instance has formatResult true while nameOnly and excludeControlDimensions start
	 * false, so a caller that sets no flags still gets formatResult enabled.
	 */
	private boolean formatResult = true;
	private boolean nameOnly = false;
	private boolean excludeControlDimensions = false;
	
	public String getDimensionFilter() {
		return dimensionFilter;
	}
	public void setDimensionFilter(String dimensionFilter) {
		this.dimensionFilter = dimensionFilter;
	}
	public String getOdataQuery() {
		return odataQuery;
	}
	public void setOdataQuery(String odataQuery) {
		this.odataQuery = odataQuery;
	}
	public boolean isFormatResult() {
		return formatResult;
	}
	public void setFormatResult(boolean formatResult) {
		this.formatResult = formatResult;
	}
	public boolean isNameOnly() {
		return nameOnly;
	}
	public void setNameOnly(boolean nameOnly) {
		this.nameOnly = nameOnly;
	}
	public boolean isExcludeControlDimensions() {
		return excludeControlDimensions;
	}
	public void setExcludeControlDimensions(boolean excludeControlDimensions) {
		this.excludeControlDimensions = excludeControlDimensions;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("DimensionRequest [dimensionFilter=").append(dimensionFilter).append(", odataQuery=")
				.append(odataQuery).append(", formatResult=").append(formatResult).append(", nameOnly=")
				.append(nameOnly).append(", excludeControlDimensions=").append(excludeControlDimensions).append("]")
				.toString();
	}
	
}
