package com.fenrano.rest.api.pojo;

/**
 * A file stored by an upload: the instance it was uploaded for, its name and its path.
 */
public class AppFileUpload {
	private String instance;
	private String name;
	private String path;

	/**
	 * All three fields stay null until set.
	 */
	public AppFileUpload() {
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return "AppFileUpload [instance=" + instance + ", name=" + name + ", path=" + path + "]";
	}

}
