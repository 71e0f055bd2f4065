package com.fenrano.scheduler.pojo;

/**
 * A file to attach to an e-mail, under the given name; a relative path is resolved against the
 * application root when the e-mail is rebuilt.
 */
public class EmailAttachment {
	/**
	 * name is what the attachment is called in the e-mail, which may differ from the file name in
	 * path.
	 */
	private String name;
	private String path;
	private String relativePath;

	/**
	 * With this constructor relativePath stays null.
	 */
	public EmailAttachment(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public EmailAttachment(String name, String path, String relativePath) {
		this.name = name;
		this.path = path;
		this.relativePath = relativePath;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getRelativePath() {
		return relativePath;
	}

	@Override
	public String toString() {
		return "EmailAttachment [name=" + name + ", path=" + path + ", relativePath=" + relativePath + "]";
	}

}
