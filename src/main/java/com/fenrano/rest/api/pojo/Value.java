/*
 * Pairs an elements string with a value string as public fields.
 */
package com.fenrano.rest.api.pojo;

public class Value {

	public String elements;

	public String value;

	@Override
	public String toString() {
		return "Value [elements=" + elements + ", value=" + value + "]";
	}

}
