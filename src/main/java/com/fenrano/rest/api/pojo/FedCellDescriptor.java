/*
 * Pairs a boolean Fed flag with a Tuple list of Element objects; toString prints the whole tuple
 * through each Element's own toString.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class FedCellDescriptor {
	
	private boolean Fed;
	private List<Element> Tuple;

	public boolean isFed() {
		return Fed;
	}

	public void setFed(boolean fed) {
		Fed = fed;
	}

	public List<Element> getTuple() {
		return Tuple;
	}

	public void setTuple(List<Element> tuple) {
		Tuple = tuple;
	}

	@Override
	public String toString() {
		return new StringBuilder("FedCellDescriptor [Fed=").append(Fed).append(", Tuple=").append(Tuple).append("]")
				.toString();
	}
	
	


}
