/*
 * Holds a list of FedCellDescriptor entries and a list of statement strings, both null until set.
 * The two fields have package access, so code in this package can read or replace them without the
 * setters.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class FeederTrace {
	
	List<FedCellDescriptor> FedCells; 
	List<String> Statements;

	public List<FedCellDescriptor> getFedCells() {
		return FedCells;
	}

	public void setFedCells(List<FedCellDescriptor> fedCells) {
		FedCells = fedCells;
	}

	public List<String> getStatements() {
		return Statements;
	}

	public void setStatements(List<String> statements) {
		Statements = statements;
	}

	@Override
	public String toString() {
		return new StringBuilder("FeederTrace [FedCells=").append(FedCells).append(", Statements=").append(Statements)
				.append("]").toString();
	}

}
