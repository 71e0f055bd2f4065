/*
 * Names the instance, page type and page name for a new page and carries the AppState and
 * AppMenuItem that go with it, each behind a getter and setter.
 */
package com.fenrano.rest.api.pojo;

public class PageCreateRequest {

	private String instance;
	private String pageType;
	private String pageName;
	private AppState state;
	private AppMenuItem menuItem;

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getPageType() {
		return pageType;
	}

	/**
	 * The parameter is called viewType, but the value is stored in pageType and read back by
	 * getPageType.
	 */
	public void setPageType(String viewType) {
		this.pageType = viewType;
	}

	public String getPageName() {
		return pageName;
	}

	/**
	 * Likewise, viewName goes into pageName.
	 */
	public void setPageName(String viewName) {
		this.pageName = viewName;
	}

	public AppState getState() {
		return state;
	}

	public void setState(AppState state) {
		this.state = state;
	}

	public AppMenuItem getMenuItem() {
		return menuItem;
	}

	public void setMenuItem(AppMenuItem menuItem) {
		this.menuItem = menuItem;
	}
	
	@Override
	public String toString() {
		// Prints state and menuItem through their own toString.
		return "PageCreateRequest [instance=" + instance + ", pageType=" + pageType + ", pageName=" + pageName + ", state=" + state
				+ ", menuItem=" + menuItem + "]";
	}

}
