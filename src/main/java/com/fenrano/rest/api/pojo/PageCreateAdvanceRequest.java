/*
 * Adds to a page-create request a View, two lists of first-row element names, paging and DBR-row
 * switches and nested table header data, each behind a plain getter and setter.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class PageCreateAdvanceRequest extends PageCreateRequest {

	private View view;
	private List<String> firstRowDbrElements;
	private List<String> firstRowColumnElements;
	/**
	 * Both switches start false but are Boolean objects, so a setter call with null leaves null,
	 * and unboxing that throws NullPointerException.
	 */
	private Boolean usePaging = false;
	private Boolean useDBRRows = false;
	/**
	 * Outer list of inner lists of HtmlTableHeaderData, stored and returned as given.
	 */
	private List<List<HtmlTableHeaderData>> tableHeaderData;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public List<String> getFirstRowDbrElements() {
		return firstRowDbrElements;
	}

	public void setFirstRowDbrElements(List<String> firstRowDbrElements) {
		this.firstRowDbrElements = firstRowDbrElements;
	}

	public List<String> getFirstRowColumnElements() {
		return firstRowColumnElements;
	}

	public void setFirstRowColumnElements(List<String> firstRowColumnElements) {
		this.firstRowColumnElements = firstRowColumnElements;
	}

	public Boolean getUsePaging() {
		return usePaging;
	}

	public void setUsePaging(Boolean usePaging) {
		this.usePaging = usePaging;
	}

	public Boolean getUseDBRRows() {
		return useDBRRows;
	}

	public void setUseDBRRows(Boolean useDBRRows) {
		this.useDBRRows = useDBRRows;
	}

	public List<List<HtmlTableHeaderData>> getTableHeaderData() {
		return tableHeaderData;
	}

	public void setTableHeaderData(List<List<HtmlTableHeaderData>> tableHeaderData) {
		this.tableHeaderData = tableHeaderData;
	}
	
	@Override
	public String toString() {
		// Prints only the fields declared here, none of those inherited from PageCreateRequest.
		return "PageCreateAdvanceRequest [view=" + view + ", firstRowDbrElements=" + firstRowDbrElements + ", firstRowColumnElements="
				+ firstRowColumnElements + ", usePaging=" + usePaging + ", useDBRRows=" + useDBRRows + ", tableHeaderData="
				+ tableHeaderData + "]";
	}

}
