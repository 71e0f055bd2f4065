/*
 * Gson-mapped response that carries an OData context string and a single ID string.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

public class CellDrillthroughTransactionOData {
    @SerializedName("@odata.context")
	private String odataContext;
    /**
     * Gson's default naming uses the field name as the key, so this field matches a JSON key
     * spelled ID.
     */
    private String ID;
		
	public String getOdataContext() {
		return odataContext;
	}
	public void setOdataContext(String odataContext) {
		this.odataContext = odataContext;
	}
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	
	@Override
	public String toString() {
		return "CellDrillthroughTransactionOData [odataContext=" + odataContext
				+ ", ID=" + ID + "]";
	}
		
}
