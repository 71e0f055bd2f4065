/*
 * Describes a view by cube and name, title, column and row axis lists, and flags for suppressing
 * empty columns and rows. It has no setters or explicit constructor, so its private fields keep
 * their defaults (null or false) unless set by reflection, for example by a JSON library.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class View {

	private String cube;
	private String name;

	private List<ViewAxis> titles;
	private List<ViewAxis> columns;
	private List<ViewAxis> rows;

	private boolean suppressEmptyColumns;
	private boolean suppressEmptyRows;

	public String getCube() {
		return cube;
	}

	public String getName() { return name; }

	public List<ViewAxis> getTitles() {
		return titles;
	}

	public List<ViewAxis> getColumns() {
		return columns;
	}

	public List<ViewAxis> getRows() {
		return rows;
	}

	public boolean isSuppressEmptyColumns() {
		return suppressEmptyColumns;
	}

	public boolean isSuppressEmptyRows() {
		return suppressEmptyRows;
	}

	@Override
	public String toString() {
		return "View [cube=" + cube + ", name=" + name + ", titles=" + titles + ", columns=" + columns + 
				", rows=" + rows + ", suppressEmptyColumns=" + suppressEmptyColumns + 
				", suppressEmptyRows=" + suppressEmptyRows + "]";
	}

}
