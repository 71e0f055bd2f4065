package com.fenrano.rest.api.pojo;

/**
 * One page state: its url and the template it shows; isSystem marks states from the system files.
 */
public class AppStateProperty {

	private String url;
	private String templateUrl;
	/**
	 * Defaults to false, so a state counts as non-system unless setIsSystem marks it.
	 */
	private boolean isSystem;

	public String getTemplateUrl() {
		return templateUrl;
	}

	public void setTemplateUrl(String templateUrl) {
		this.templateUrl = templateUrl;
	}

	public void setIsSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	@Override
	public String toString() {
		return "AppStateProperty [url=" + url + ", templateUrl=" + templateUrl + ", isSystem=" + isSystem + "]";
	}

}
