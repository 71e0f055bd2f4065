package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * A drill-through script of a cell: its name and its OData type.
 */
public class CellDrillthroughOData {
	private String Name;
	@SerializedName("@odata.type")
	private String odataType;

	public String getName() {
		return Name;
	}

	public String getOdataType() {
		return odataType;
	}

	@Override
	public String toString() {
		return "CellDrillthroughOData [Name=" + Name + ", odataType=" + odataType + "]";
	}

}
