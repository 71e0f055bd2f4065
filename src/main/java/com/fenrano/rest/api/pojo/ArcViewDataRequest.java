/*
 * Carries a data request of the kind named ArcView: dimension layouts for titles, rows and
 * columns, flags for suppressing empty rows and columns, an MDX string and a sandbox name. It is a
 * plain holder read and written through getters and setters.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class ArcViewDataRequest {

	/**
	 * Primitive flags default to false and can never be null.
	 */
	private boolean suppressEmptyRows = false;

	private boolean suppressEmptyColumns = false;
	
	/**
	 * The three layout lists stay null until they are set, so callers must handle a missing list.
	 */
	private List<ArcViewDimensionConfiguration> titles;

	private List<ArcViewDimensionConfiguration> rows;

	private List<ArcViewDimensionConfiguration> columns;

	/**
	 * These are boxed, so null stands for "not given" as distinct from true or false.
	 */
	private Boolean isInvalid;

	private Boolean isValid;

	/**
	 * Starts as an empty string rather than null, unlike CanvasViewDataRequest.mdx.
	 */
	private String mdx = "";

	private String sandbox;


	public boolean isSuppressEmptyRows() {
		return suppressEmptyRows;
	}

	public void setSuppressEmptyRows(boolean suppressEmptyRows) {
		this.suppressEmptyRows = suppressEmptyRows;
	}

	public boolean isSuppressEmptyColumns() {
		return suppressEmptyColumns;
	}

	public void setSuppressEmptyColumns(boolean suppressEmptyColumns) {
		this.suppressEmptyColumns = suppressEmptyColumns;
	}

	public Boolean getIsInvalid() {
		return isInvalid;
	}

	public void setIsInvalid(Boolean isInvalid) {
		this.isInvalid = isInvalid;
	}

	public Boolean getIsValid() {
		return isValid;
	}

	public void setIsValid(Boolean isValid) {
		this.isValid = isValid;
	}

	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	public String getSandbox() {
		return sandbox;
	}

	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	public List<ArcViewDimensionConfiguration> getRows() {
		return rows;
	}

	public void setRows(List<ArcViewDimensionConfiguration> rows) {
		this.rows = rows;
	}

	public List<ArcViewDimensionConfiguration> getColumns() {
		return columns;
	}

	public void setColumns(List<ArcViewDimensionConfiguration> columns) {
		this.columns = columns;
	}

	public List<ArcViewDimensionConfiguration> getTitles() {
		return titles;
	}

	public void setTitles(List<ArcViewDimensionConfiguration> titles) {
		this.titles = titles;
	}


	/**
	 * Prints every field, including the three layout lists.
	 */
	@Override
	public String toString() {
		return "ArcViewDataRequest [suppressEmptyRows=" + suppressEmptyRows + ", suppressEmptyColumns="
				+ suppressEmptyColumns + ", isInvalid=" + isInvalid + ", isValid=" + isValid + ", mdx=" + mdx
				+ ", sandbox=" + sandbox + ", rows=" + rows + ", columns=" + columns + ", titles=" + titles + "]";
	}

}
