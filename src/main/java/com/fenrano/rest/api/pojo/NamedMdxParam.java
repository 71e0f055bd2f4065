package com.fenrano.rest.api.pojo;

/**
 * A {{name}} placeholder of a named MDX query, its default value, and whether "]" in a value is
 * escaped.
 */
public class NamedMdxParam {

	/**
	 * There are no setters or constructor here, so these fields stay null and false unless filled
	 * reflectively.
	 */
	private String name;
	private String value;
	private boolean escaped;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isEscaped() {
		return escaped;
	}

	@Override
	public String toString() {
		return "NamedMdxParam [name=" + name + ", value=" + value + ", escaped=" + escaped + "]";
	}

}
