package com.fenrano.rest.api.pojo;

/**
 * An element name with an optional alias; the constructor sets the name, which may later be
 * replaced, and the alias stays null until setAlias.
 */
public class ArcViewDimensionElement {

	private String name;
	private String alias;

	public ArcViewDimensionElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String toString() {
		return "ArcViewDimensionElement [name=" + name + ", alias=" + alias + "]";
	}

}
