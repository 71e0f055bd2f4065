/*
 * Gson-mapped holder for an OData collection response: the @odata.context string plus a value list
 * of CellDrillthroughOData entries, read and set through plain accessors.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CellDrillthroughScriptsOData {
    @SerializedName("@odata.context")
    private String odataContext;
    private List<CellDrillthroughOData> value;
	
    public List<CellDrillthroughOData> getValue() {
		return value;
	}
	public void setValue(List<CellDrillthroughOData> value) {
		this.value = value;
	}
	public String getOdataContext() {
		return odataContext;
	}
	public void setOdataContext(String odataContext) {
		this.odataContext = odataContext;
	}
	
	@Override
	public String toString() {
		return "DrillthroughScriptsOData [odataContext=" + odataContext
				+ ", value=" + value + "]";
	}
}
