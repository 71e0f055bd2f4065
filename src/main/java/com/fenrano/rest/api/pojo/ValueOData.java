package com.fenrano.rest.api.pojo;

/**
 * A value of an application context facet, such as a cube of the }Cubes facet.
 */
public class ValueOData {
	private String Name;

	/**
	 * The constructor is the only writer of Name, and toString its only reader.
	 */
	public ValueOData(String name) {
		this.Name = name;
	}

	@Override
	public String toString() {
		return "ValueOData [Name=" + Name + "]";
	}

}
