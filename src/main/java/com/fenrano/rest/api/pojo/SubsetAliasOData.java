package com.fenrano.rest.api.pojo;

/**
 * A subset's name and the alias it displays.
 */
public class SubsetAliasOData {
	/**
	 * The capitalised names are used as they stand; there are getters but no setters.
	 */
	private String Name;
	private String Alias;

	public String getName() {
		return Name;
	}

	public String getAlias() {
		return Alias;
	}

	@Override
	public String toString() {
		return "SubsetAliasOData [Name=" + Name + ", Alias=" + Alias + "]";
	}

}
