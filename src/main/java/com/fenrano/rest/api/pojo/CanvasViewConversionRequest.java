/*
 * Request that carries the full canvas data-request fields plus a source view name and a target
 * view name.
 */
package com.fenrano.rest.api.pojo;

public class CanvasViewConversionRequest extends CanvasViewDataRequest {

	private String sourceView;
	private String targetView;

	public String getSourceView() {
		return sourceView;
	}

	public void setSourceView(String sourceView) {
		this.sourceView = sourceView;
	}

	public String getTargetView() {
		return targetView;
	}

	public void setTargetView(String targetView) {
		this.targetView = targetView;
	}

	/**
	 * The label reads ViewConversionRequest and only the two view names are printed, not the
	 * inherited fields.
	 */
	@Override
	public String toString() {
		return "ViewConversionRequest [sourceView=" + sourceView + ", targetView=" + targetView + "]";
	}


}
