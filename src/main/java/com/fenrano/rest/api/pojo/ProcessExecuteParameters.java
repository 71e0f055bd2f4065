/*
 * Wraps a NameValuePair array in a field named Parameters, with a getter, a setter and a toString
 * that prints the array's elements.
 */
package com.fenrano.rest.api.pojo;

import java.util.Arrays;

public class ProcessExecuteParameters {
	
	private NameValuePair[] Parameters;

	public NameValuePair[] getParameters() {
		return Parameters;
	}

	public void setParameters(NameValuePair[] parameters) {
		Parameters = parameters;
	}

	@Override
	public String toString() {
		return "ProcessExecuteParameters [Parameters=" + Arrays.toString(Parameters) + "]";
	}
	
}
