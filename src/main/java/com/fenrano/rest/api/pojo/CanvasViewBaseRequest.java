/*
 * Base for canvas view requests: it adds a cube name, a view name, two view-type strings and two
 * flags to the fields of BaseRequest.
 */
package com.fenrano.rest.api.pojo;

public class CanvasViewBaseRequest extends BaseRequest {

	protected String cube;
	protected String view;

	/**
	 * Both view types start as "canvas" when not set.
	 */
	protected String viewType = "canvas";

	protected String originViewType = "canvas";

	/**
	 * Boxed flags start false but can be set to null, so callers who unbox isPrivate() or
	 * isFirstCellOnly() must guard against null.
	 */
	protected Boolean isPrivate = false;

	protected Boolean firstCellOnly = false;


	public String getCube() {
		return cube;
	}

	public void setCube(String cube) {
		this.cube = cube;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}


	public Boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(Boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public Boolean isFirstCellOnly() {
		return firstCellOnly;
	}

	public void setFirstCellOnly(Boolean firstCellOnly) {
		this.firstCellOnly = firstCellOnly;
	}

	public String getOriginViewType() {
		return originViewType;
	}

	public void setOriginViewType(String originViewType) {
		this.originViewType = originViewType;
	}

	/**
	 * Prints only the fields declared here, not those of BaseRequest.
	 */
	@Override
	public String toString() {
		return "CanvasViewBaseRequest [cube=" + cube + ", view=" + view + ", viewType=" + viewType + ", originViewType=" + originViewType + ", isPrivate=" + isPrivate + ", firstCellOnly=" + firstCellOnly + "]";
	}

}
