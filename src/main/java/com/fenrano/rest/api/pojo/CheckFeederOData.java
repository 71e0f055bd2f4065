/*
 * OData collection wrapper whose value list holds FedCellDescriptor entries; toString prints the
 * list.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class CheckFeederOData {
    private List<FedCellDescriptor> value;

	public List<FedCellDescriptor> getValue() {
		return value;
	}
	public void setValue(List<FedCellDescriptor> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "CheckFeederOData [value=" + value + "]";
	}
    
}
