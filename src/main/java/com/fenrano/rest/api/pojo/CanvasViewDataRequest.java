/*
 * Canvas data request that extends the base request with dimension layouts for rows, columns and
 * titles, empty-row and empty-column suppression flags, an MDX string, a REST path and a sandbox
 * name.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class CanvasViewDataRequest extends CanvasViewBaseRequest {

	/**
	 * The fields are protected so that subclasses such as CanvasViewSaveRequest can read them
	 * directly in their own toString.
	 */
	protected boolean suppressEmptyRows = false;

	protected boolean suppressEmptyColumns = false;
	
	/**
	 * Defaults to null here, unlike ArcViewDataRequest, where mdx starts as an empty string.
	 */
	protected String mdx;
	
	protected String restPath;

	protected String sandbox;

	/**
	 * Layout lists stay null until set; nothing here copies them or checks them for null.
	 */
	protected List<CanvasViewDimensionConfiguration> rows;

	protected List<CanvasViewDimensionConfiguration> columns;

	protected List<CanvasViewDimensionConfiguration> titles;


	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	public List<CanvasViewDimensionConfiguration> getRows() {
		return rows;
	}

	public void setRows(List<CanvasViewDimensionConfiguration> rows) {
		this.rows = rows;
	}

	public List<CanvasViewDimensionConfiguration> getColumns() {
		return columns;
	}

	public void setColumns(List<CanvasViewDimensionConfiguration> columns) {
		this.columns = columns;
	}

	public List<CanvasViewDimensionConfiguration> getTitles() {
		return titles;
	}

	public void setTitles(List<CanvasViewDimensionConfiguration> titles) {
		this.titles = titles;
	}
	
	
	public String getRestPath() {
		return restPath;
	}

	public void setRestPath(String restPath) {
		this.restPath = restPath;
	}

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

	public String getSandbox() {
		return sandbox;
	}

	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	/**
	 * Prints id and instance from BaseRequest but leaves out viewType, originViewType, isPrivate
	 * and firstCellOnly.
	 */
	@Override
	public String toString() {
		return "ViewDataRequest [suppressEmptyRows=" + suppressEmptyRows + ", suppressEmptyColumns=" + suppressEmptyColumns + ", mdx=" + mdx + ", restPath=" + restPath + ", sandbox=" + sandbox + ", rows=" + rows + ", columns=" + columns + ", titles=" + titles + ", cube=" + cube + ", view=" + view + ", id=" + id + ", instance=" + instance + "]";
	}

}
