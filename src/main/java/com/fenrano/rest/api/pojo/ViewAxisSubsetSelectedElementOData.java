package com.fenrano.rest.api.pojo;

/**
 * The element selected on a title of a view.
 */
public class ViewAxisSubsetSelectedElementOData {
	/**
	 * The capitalised name is used as it stands; there is a getter but no setter.
	 */
	private String Name;

	public String getName() {
		return Name;
	}

	@Override
	public String toString() {
		return "ViewAxisSubsetSelectedElementOData [Name=" + Name + "]";
	}

}
