/*
 * Describes a view definition in OData form: context and type metadata, name, column, row and
 * title axis lists, suppression flags, a format string, an MDX string and a private flag. Every
 * field has a getter and setter, so the object can be read from JSON, edited and written back.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ViewDefinitionOData {

	@SerializedName("@odata.context")
	private String odataContext;

	@SerializedName("@odata.type")
	private String odataType;

	private String Name;

	/**
	 * Each axis list stays null until set or read from input; no empty list is created, so callers
	 * must check for null before iterating.
	 */
	private List<ViewAxisOData> Columns;
	private List<ViewAxisOData> Rows;
	private List<ViewAxisOData> Titles;

	/**
	 * Both flags default to false. Because the class has an implicit no-argument constructor, Gson
	 * keeps false when the input omits them.
	 */
	private boolean SuppressEmptyColumns = false;
	private boolean SuppressEmptyRows = false;

	private String FormatString;

	private String MDX;

	/**
	 * Defaults to false, so a definition counts as not private unless setPrivate(true) is called
	 * or the input sets it.
	 */
	private boolean isPrivate = false;

	public String getOdataContext() {
		return odataContext;
	}

	public void setOdataContext(String odataContext) {
		this.odataContext = odataContext;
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

	public List<ViewAxisOData> getColumns() {
		return Columns;
	}

	public void setColumns(List<ViewAxisOData> columns) {
		Columns = columns;
	}

	public List<ViewAxisOData> getRows() {
		return Rows;
	}

	public void setRows(List<ViewAxisOData> rows) {
		Rows = rows;
	}

	public List<ViewAxisOData> getTitles() {
		return Titles;
	}

	public void setTitles(List<ViewAxisOData> titles) {
		Titles = titles;
	}

	public boolean isSuppressEmptyColumns() {
		return SuppressEmptyColumns;
	}

	public void setSuppressEmptyColumns(boolean suppressEmptyColumns) {
		SuppressEmptyColumns = suppressEmptyColumns;
	}

	public boolean isSuppressEmptyRows() {
		return SuppressEmptyRows;
	}

	public void setSuppressEmptyRows(boolean suppressEmptyRows) {
		SuppressEmptyRows = suppressEmptyRows;
	}

	public String getFormatString() {
		return FormatString;
	}

	public void setFormatString(String formatString) {
		FormatString = formatString;
	}

	public String getMDX() {
		return MDX;
	}

	public void setMDX(String mDX) {
		MDX = mDX;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	@Override
	public String toString() {
		return "ViewDefinitionOData [odataContext=" + odataContext + ", odataType=" + odataType + ", Name=" + Name
				+ ", Columns=" + Columns + ", Rows=" + Rows + ", Titles=" + Titles + ", SuppressEmptyColumns="
				+ SuppressEmptyColumns + ", SuppressEmptyRows=" + SuppressEmptyRows + ", FormatString=" + FormatString
				+ ", MDX=" + MDX + ", isPrivate=" + isPrivate + "]";
	}

}
