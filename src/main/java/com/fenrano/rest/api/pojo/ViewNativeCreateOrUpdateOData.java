/*
 * Request body for creating or updating a native view, written for Gson. The constructor fixes the
 * @odata.type field from MdxQueries.nativeViewType and requires a name. The column, row and title
 * subset lists are created by their getters on first access, so callers add subsets through those
 * getters, and a list that is never touched stays null in the object. The capitalised field names
 * are what Gson emits as property names under its default field naming.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.MdxQueries;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class ViewNativeCreateOrUpdateOData {

	@SerializedName("@odata.type")
	private String odataType;

	private String Name;

	private List<SubsetOnViewOData> Columns;

	private List<SubsetOnViewOData> Rows;

	private List<SubsetOnViewOData> Titles;

	@SneakyThrows
	public ViewNativeCreateOrUpdateOData(final String name) {
		if (StringUtils.isEmpty(name)) {
			throw new ApiException(JsonResult.error(400, "name of the view must be specified"));
		}
		this.odataType = MdxQueries.nativeViewType;
		this.Name = name;
	}

	/**
	 * Both suppress flags start as false and change only through their setters.
	 */
	private boolean SuppressEmptyColumns = false;

	private boolean SuppressEmptyRows = false;

	private String FormatString;

	/**
	 * Creates the list on first call and returns the live field, not a copy, so adding to the
	 * result changes this object. Rows and titles follow the same pattern.
	 */
	public List<SubsetOnViewOData> getColumns() {
		if (this.Columns == null) {
			this.Columns = new ArrayList<SubsetOnViewOData>();
		}
		return this.Columns;
	}

	public List<SubsetOnViewOData> getRows() {
		if (this.Rows == null) {
			this.Rows = new ArrayList<SubsetOnViewOData>();
		}
		return this.Rows;
	}

	public List<SubsetOnViewOData> getTitles() {
		if (this.Titles == null) {
			this.Titles = new ArrayList<SubsetOnViewOData>();
		}
		return this.Titles;
	}

	public boolean isSuppressEmptyColumns() {
		return SuppressEmptyColumns;
	}

	public void setSuppressEmptyColumns(final boolean suppressEmptyColumns) {
		SuppressEmptyColumns = suppressEmptyColumns;
	}

	public boolean isSuppressEmptyRows() {
		return SuppressEmptyRows;
	}

	public void setSuppressEmptyRows(final boolean suppressEmptyRows) {
		SuppressEmptyRows = suppressEmptyRows;
	}

	public String getFormatString() {
		return FormatString;
	}

	public void setFormatString(String formatString) {
		FormatString = formatString;
	}

	public String getOdataType() {
		return odataType;
	}

	public void setOdataType(String odataType) {
		this.odataType = odataType;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	@Override
	public String toString() {
		return "ViewNativeCreateOrUpdateOData [odataType=" + odataType + ", Name=" + Name + ", Columns=" + Columns
				+ ", Rows=" + Rows + ", Titles=" + Titles + ", SuppressEmptyColumns=" + SuppressEmptyColumns
				+ ", SuppressEmptyRows=" + SuppressEmptyRows + ", FormatString=" + FormatString + "]";
	}

}
