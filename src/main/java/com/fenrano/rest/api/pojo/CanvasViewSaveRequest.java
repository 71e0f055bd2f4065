/*
 * Save request that adds three boxed flags choosing which forms the view is saved in, on top of
 * the canvas data request.
 */
package com.fenrano.rest.api.pojo;

public class CanvasViewSaveRequest extends CanvasViewDataRequest {

	/**
	 * Defaults: MDX view off, canvas and native views on, so a request that sets none of them
	 * saves the canvas and native forms.
	 */
	private Boolean saveAsMdxView = false;

	private Boolean saveAsCanvasView = true;

	private Boolean saveAsNativeView = true;

	/**
	 * Unlike the other two getters, this one unboxes to a primitive, so the field must hold a
	 * non-null value when it is read.
	 */
	public boolean isSaveAsMdxView() {
		return saveAsMdxView;
	}

	public void setSaveAsMdxView(Boolean saveAsMdxView) {
		this.saveAsMdxView = saveAsMdxView;
	}

	public Boolean isSaveAsCanvasView() {
		return saveAsCanvasView;
	}

	public void setSaveAsCanvasView(Boolean saveAsCanvasView) {
		this.saveAsCanvasView = saveAsCanvasView;
	}

	public Boolean isSaveAsNativeView() {
		return saveAsNativeView;
	}

	public void setSaveAsNativeView(Boolean saveAsNativeView) {
		this.saveAsNativeView = saveAsNativeView;
	}

	/**
	 * Prints the inherited fields as well, but omits originViewType and firstCellOnly.
	 */
	@Override
	public String toString() {


		return "ViewSaveRequest [saveAsMdxView=" + saveAsMdxView + ", saveAsCanvasView=" + saveAsCanvasView
				+ ", saveAsNativeView=" + saveAsNativeView + ", suppressEmptyRows=" + suppressEmptyRows + ", suppressEmptyColumns=" + suppressEmptyColumns
				+ ", mdx=" + mdx + ", restPath=" + restPath + ", sandbox=" + sandbox + ", rows=" + rows + ", columns=" + columns + ", titles=" + titles
				+ ", cube=" + cube + ", view=" + view + ", viewType=" + viewType
				+ ", isPrivate=" + isPrivate + ", id=" + id + ", instance=" + instance + "]";
	}

}
