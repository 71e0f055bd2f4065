/*
 * Holds a single cube Name, with a getter and setter and no toString override.
 */
package com.fenrano.rest.api.pojo;

public class CubeOData {
	private String Name;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

}
