package com.fenrano.rest.api.pojo;

/**
 * A group a user belongs to.
 */
public class TM1Group {
	/**
	 * The capitalised name is used as it stands; getName is its only accessor.
	 */
	private String Name;

	public String getName() {
		return Name;
	}

	@Override
	public String toString() {
		return "TM1Group [Name=" + Name + "]";
	}

}
