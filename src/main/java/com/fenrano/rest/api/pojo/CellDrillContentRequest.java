/*
 * Drill request that adds a drill name to the cube and elements inherited from CellDrillRequest.
 */
package com.fenrano.rest.api.pojo;

public class CellDrillContentRequest extends CellDrillRequest {

	private String drillName;


	public String getDrillName() {
		return drillName;
	}

	public void setDrillName(String drillName) {
		this.drillName = drillName;
	}

	/**
	 * Prints only drillName, not the inherited cube or elements.
	 */
	@Override
	public String toString() {
		return "CellDrillContentRequest [drillName=" + drillName + "]";
	}

}
