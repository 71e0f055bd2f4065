/*
 * Request body for a cell update: a Value plus a Cells list that is seeded with one TupleOData by
 * the constructor.
 */
package com.fenrano.rest.api.pojo;

import java.util.ArrayList;
import java.util.List;

public class CellUpdateOData {
	private List<TupleOData> Cells = new ArrayList<TupleOData>();
	private String Value;

	public CellUpdateOData() {
		// add one single tuple...
		Cells.add(new TupleOData());
	}

	public void addTuple(String odataId) {
		// Adds to the first tuple, the one the constructor created, so every id added ends up in
		// that single tuple.
		Cells.get(0).add(odataId);
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}
	
	@Override
	public String toString() {
		return "CellUpdateOdata [Cells=" + Cells + ", Value=" + Value + "]";
	}
}
