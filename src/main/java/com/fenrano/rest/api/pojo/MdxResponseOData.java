/*
 * Holds the id, cells and axes of an MDX result behind getters and setters, with a toString that
 * prints both arrays.
 */
package com.fenrano.rest.api.pojo;

import java.util.Arrays;

public class MdxResponseOData {

	private String ID;
	private Cell[] Cells;
	private Axis[] Axes;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public Cell[] getCells() {
		return Cells;
	}

	public void setCells(Cell[] cells) {
		Cells = cells;
	}

	public Axis[] getAxes() {
		return Axes;
	}

	public void setAxes(Axis[] axes) {
		Axes = axes;
	}

	@Override
	public String toString() {
		// The printed label reads MdxResponseDTO, not the class name, so log searches need that
		// label.
		return "MdxResponseDTO [ID=" + ID + ", Cells=" + Arrays.toString(Cells) + ", Axes=" + Arrays.toString(Axes) + "]";
	}

}
