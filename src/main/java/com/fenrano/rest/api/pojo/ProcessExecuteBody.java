/*
 * Wraps a ProcessParameter array in a field named Parameters, with a getter, a setter and a
 * toString that prints the array's elements.
 */
package com.fenrano.rest.api.pojo;

import java.util.Arrays;

public class ProcessExecuteBody {
	
	private ProcessParameter[] Parameters;

	public ProcessParameter[] getParameters() {
		return Parameters;
	}

	public void setParameters(ProcessParameter[] parameters) {
		Parameters = parameters;
	}
	
	@Override
	public String toString() {
		return "ProcessExecuteBody [Parameters=" + Arrays.toString(Parameters) + "]";
	}
	
}
