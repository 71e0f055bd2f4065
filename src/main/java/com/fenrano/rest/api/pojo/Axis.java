/*
 * Describes one axis of a result set: its ordinal, its cardinality, and arrays of hierarchies and
 * tuples.
 */
package com.fenrano.rest.api.pojo;

import java.util.Arrays;

public class Axis {

	/**
	 * Capitalised field names are the JSON keys if Gson reads this class with default naming.
	 */
	private int Ordinal;
	private int Cardinality;
	private Hierarchy[] Hierarchies;
	private Tuple[] Tuples;

	public int getOrdinal() {
		return Ordinal;
	}

	public void setOrdinal(int ordinal) {
		Ordinal = ordinal;
	}

	public int getCardinality() {
		return Cardinality;
	}

	public void setCardinality(int cardinality) {
		Cardinality = cardinality;
	}

	public Hierarchy[] getHierarchies() {
		return Hierarchies;
	}

	public void setHierarchies(Hierarchy[] hierarchies) {
		Hierarchies = hierarchies;
	}

	public Tuple[] getTuples() {
		return Tuples;
	}

	public void setTuples(Tuple[] tuples) {
		Tuples = tuples;
	}

	/**
	 * Arrays.toString prints the array contents rather than array identities.
	 */
	@Override
	public String toString() {
		return "Axis [Ordinal=" + Ordinal + ", Cardinality=" + Cardinality + ", Hierarchies=" + Arrays.toString(Hierarchies) + ", Tuples="
				+ Arrays.toString(Tuples) + "]";
	}

}
