package com.fenrano.rest.api.pojo;

import java.util.Arrays;

/**
 * An entry of the server's application folders: its id, name, link and contents, and the type
 * this application gives it from its id.
 */
public class Application {
	/**
	 * Capitalised names match the JSON property names.
	 */
	private String ID;
	private String Name;
	private String URL;
	private Application[] Contents;
	private String type;

	public String getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public String getURL() {
		return URL;
	}

	public Application[] getContents() {
		return Contents;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Arrays.toString prints null for missing contents and calls toString on each nested
		// entry, so deep trees give long output.
		return "Application [ID=" + ID + ", Name=" + Name + ", URL=" + URL + ", Contents=" + Arrays.toString(Contents)
				+ ", type=" + type + "]";
	}

}
