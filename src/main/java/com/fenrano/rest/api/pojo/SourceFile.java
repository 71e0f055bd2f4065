package com.fenrano.rest.api.pojo;

/**
 * A file of the web application, by its path under the application root, with its text.
 */
public class SourceFile {

	private String name;
	private String content;

	public SourceFile(String name, String content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		// Leaves out the content, which can be a whole file, so the printed form stays one short
		// line.
		return "SourceFile [name=" + name + "]";
	}

}
