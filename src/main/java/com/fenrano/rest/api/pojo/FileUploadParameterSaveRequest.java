/*
 * Holds an internal instance path and returns it either raw or cleaned of outer whitespace and one
 * edge separator at each end.
 */
package com.fenrano.rest.api.pojo;

public class FileUploadParameterSaveRequest extends BaseRequest {

	private String internalInstancePath;

	public String getInternalInstancePath() {
		return internalInstancePath;
	}
	
	/**
	 * Trims, drops at most one slash or backslash from each end and writes the result back, so
	 * getInternalInstancePath then returns the cleaned value. For example, " /data/in/ " becomes
	 * "data/in", while "//x" only becomes "/x". Null and empty input come back unchanged.
	 */
	public String getCleanedInternalInstancePath() {
		
		if(internalInstancePath != null && internalInstancePath.length() > 0) {
			internalInstancePath = internalInstancePath.trim();
			if(internalInstancePath.length() > 0 && (internalInstancePath.charAt(0) == '\\' || internalInstancePath.charAt(0) == '/')) {
				internalInstancePath = internalInstancePath.substring(1);
			}
			if(internalInstancePath.length() > 0 && (internalInstancePath.charAt(internalInstancePath.length()-1) == '\\' || internalInstancePath.charAt(internalInstancePath.length()-1) == '/')) {
				internalInstancePath = internalInstancePath.substring(0, internalInstancePath.length()-1);
			}
			
		}
		return internalInstancePath;
	}

	public void setInternalInstancePath(String internalInstancePath) {
		this.internalInstancePath = internalInstancePath;
	}

	@Override
	public String toString() {
		return new StringBuilder("FileUploadParameterSaveRequest [internalInstancePath=").append(internalInstancePath)
				.append("]").toString();
	}

	
	
}
