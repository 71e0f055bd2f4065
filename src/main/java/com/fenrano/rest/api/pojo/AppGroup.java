/*
 * A group with its name, a description and its users held as one string, set only by the
 * constructor and shown by toString.
 */
package com.fenrano.rest.api.pojo;

public class AppGroup {

	private String name;
	private String description;
	private String users;

	public AppGroup(String name, String description, String users) {
		this.name = name;
		this.description = description;
		this.users = users;
	}

	@Override
	public String toString() {
		return "AppGroup [name=" + name + ", description=" + description + ", users=" + users + "]";
	}

}
