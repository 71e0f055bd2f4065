package com.fenrano.rest.api.pojo;

/**
 * An element on an active form axis: its name (key), type letter, index, level and whether it is
 * consolidated.
 */
public class ActiveFormElement {

	private String key;
	private String type;
	private int index;
	private int level;
	private boolean consolidated;

	/**
	 * All fields stay null, 0 or false until their setters run.
	 */
	public ActiveFormElement() {
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setConsolidated(boolean consolidated) {
		this.consolidated = consolidated;
	}

	@Override
	public String toString() {
		return "ActiveFormElement [key=" + key + ", type=" + type + ", index=" + index + ", level=" + level
				+ ", consolidated=" + consolidated + "]";
	}

}
