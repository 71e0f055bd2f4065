package com.fenrano.rest.api.pojo;

/**
 * The error log a process run wrote.
 */
public class ErrorLogFile {
	private String Filename;

	public String getFilename() {
		return Filename;
	}

	@Override
	public String toString() {
		return "ErrorLogFile [Filename=" + Filename + "]";
	}

}
