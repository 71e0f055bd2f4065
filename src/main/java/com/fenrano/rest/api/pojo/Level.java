package com.fenrano.rest.api.pojo;

/**
 * The level of a member.
 */
public class Level {
	/**
	 * The capitalised name is used as it stands; only toString reads it here.
	 */
	private int Number;

	@Override
	public String toString() {
		return "Level [Number=" + Number + "]";
	}

}
