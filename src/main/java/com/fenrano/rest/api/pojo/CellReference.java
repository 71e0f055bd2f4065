/*
 * Pairs an OData id string with a Cell, as a plain mutable holder whose toString prints both.
 */
package com.fenrano.rest.api.pojo;

public class CellReference {
	private String odataId;

	private Cell cell;

	public String getOdataId() {
		return odataId;
	}
	public void setOdataId(String odataId) {
		this.odataId = odataId;
	}

	public Cell getCell() {
		return cell;
	}
	public void setCell(Cell cell) {
		this.cell = cell;
	}
	
	@Override
	public String toString() {
		return "CellReference [odataId=" + odataId + ", cell=" + cell + "]";
	}
}
