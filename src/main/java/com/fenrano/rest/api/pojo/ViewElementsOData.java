/*
 * Holds a view's name, format string, title, row and column axis arrays and suppression flags,
 * plus a separate value array of axes.
 */
package com.fenrano.rest.api.pojo;

import java.util.Arrays;

public class ViewElementsOData {

	public ViewAxisOData[] value;

	public String Name;
	public String FormatString;

	public ViewAxisOData[] Titles;
	public ViewAxisOData[] Rows;
	public ViewAxisOData[] Columns;

	public boolean SuppressEmptyRows;
	public boolean SuppressEmptyColumns;

	/**
	 * Prints each array with Arrays.toString so that element contents appear rather than array
	 * identities.
	 */
	@Override
	public String toString() {
		return "ViewElementsOData [value=" + Arrays.toString(value) + ", Name=" + Name + ", FormatString="
				+ FormatString + ", Titles=" + Arrays.toString(Titles) + ", Rows=" + Arrays.toString(Rows)
				+ ", Columns=" + Arrays.toString(Columns) + ", SuppressEmptyRows=" + SuppressEmptyRows
				+ ", SuppressEmptyColumns=" + SuppressEmptyColumns + "]";
	}

}
