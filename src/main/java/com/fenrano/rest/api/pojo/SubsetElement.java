package com.fenrano.rest.api.pojo;

/**
 * An element of a view axis for the page generator: its name (key), display alias, type letter,
 * level and index.
 */
public class SubsetElement {

	/**
	 * These are public fields with getters but no setters, so other code writes them directly.
	 */
	public String key;
	public String alias;
	public String type;
	public int level;
	public int index;

	/**
	 * Leaves level and index at 0 and the strings at null until assigned.
	 */
	public SubsetElement() {
	}

	public String getKey() {
		return key;
	}

	public String getAlias() {
		return alias;
	}

	public String getType() {
		return type;
	}

	public int getLevel() {
		return level;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return "SubsetElement [key=" + key + ", alias=" + alias + ", type=" + type + ", level=" + level + ", index="
				+ index + "]";
	}

}
