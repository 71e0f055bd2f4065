/*
 * Extends BaseRequest with the target cell's odataId, an Ordinal and the new Value.
 */
package com.fenrano.rest.api.pojo;

public class CellUpdateRequest extends BaseRequest {
	private String odataId;
	private int Ordinal;
	private String Value;
	
	public String getOdataId() {
		return odataId;
	}
	public void setOdataId(String odataId) {
		this.odataId = odataId;
	}
	
	public int getOrdinal() {
		return Ordinal;
	}
	public void setOrdinal(int ordinal) {
		Ordinal = ordinal;
	}
	
	public String getValue() {
		return Value;
	}
	public void setValue(String value) {
		Value = value;
	}
	
	@Override
	public String toString() {
		// Also prints the inherited id and instance fields, so BaseRequest must keep them visible
		// to subclasses for this to compile.
		return "CellUpdateRequest [odataId=" + odataId + ", Ordinal=" + Ordinal + ", Value=" + Value + ", id=" + id + ", instance=" + instance + "]";
	}
}
