/*
 * Carries one relativeFilePath string, stored exactly as given, on top of the inherited request
 * fields.
 */
package com.fenrano.rest.api.pojo;

public class FileDeleteRequest extends BaseRequest {
	
	private String relativeFilePath;

	public String getRelativeFilePath() {
		return relativeFilePath;
	}

	public void setRelativeFilePath(String relativeFilePath) {
		this.relativeFilePath = relativeFilePath;
	}

}
