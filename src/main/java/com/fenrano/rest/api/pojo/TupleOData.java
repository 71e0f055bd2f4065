package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TupleOData {

	@SerializedName("Tuple@odata.bind")
	private List<String> tuples;

	/**
	 * The list is created here, so add works on a new instance without a null check.
	 */
	public TupleOData() {
		this.tuples = new ArrayList<String>();
	}

	public Iterable<String> getTuples() {
		return tuples;
	}

	public void add(String tuple) {
		this.tuples.add(tuple);
	}

	@Override
	public String toString() {
		return "TupleOData [tuples=" + tuples + "]";
	}
}
