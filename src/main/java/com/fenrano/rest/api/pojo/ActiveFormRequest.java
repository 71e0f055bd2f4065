package com.fenrano.rest.api.pojo;

import java.util.List;
import java.util.Map;

/**
 * An active form: the cube, the dimension-to-set maps of its columns, rows and titles (in order),
 * zero suppression per axis, and the configurations of the row dimensions.
 */
public class ActiveFormRequest {

	private String cube;
	private Map<String, String> column;
	private Map<String, String> row;
	private Map<String, String> title;
	private boolean columnSuppressZero;
	private boolean rowSuppressZero;
	/**
	 * There are no setters. The getters return the stored maps and list themselves, not copies,
	 * and null where nothing was filled in.
	 */
	private List<ActiveFormDimensionConfiguration> dimensionConfigurations;

	public String getCube() {
		return cube;
	}

	public Map<String, String> getColumn() {
		return column;
	}

	public Map<String, String> getRow() {
		return row;
	}

	public Map<String, String> getTitle() {
		return title;
	}

	public boolean isColumnSuppressZero() {
		return columnSuppressZero;
	}

	public boolean isRowSuppressZero() {
		return rowSuppressZero;
	}

	public List<ActiveFormDimensionConfiguration> getDimensionConfigurations() {
		return dimensionConfigurations;
	}

	@Override
	public String toString() {
		return "ActiveFormRequest [cube=" + cube + ", column=" + column + ", row=" + row + ", title=" + title
				+ ", columnSuppressZero=" + columnSuppressZero + ", rowSuppressZero=" + rowSuppressZero
				+ ", dimensionConfigurations=" + dimensionConfigurations + "]";
	}

}
