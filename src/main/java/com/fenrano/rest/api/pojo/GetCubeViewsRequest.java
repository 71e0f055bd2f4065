/*
 * Holds three switches for which cube views to list. It does not extend BaseRequest, so it has no
 * inherited request fields.
 */
package com.fenrano.rest.api.pojo;

public class GetCubeViewsRequest {
	
	/**
	 * A fresh instance includes TM1 and private views and excludes canvas views.
	 */
	private boolean includeTM1Views =true;
	private boolean includeCanvasViews = false;
	private boolean includePrivateViews = true;
	
	public boolean isIncludeTM1Views() {
		return includeTM1Views;
	}
	public void setIncludeTM1Views(boolean includeTM1Views) {
		this.includeTM1Views = includeTM1Views;
	}
	public boolean isIncludeCanvasViews() {
		return includeCanvasViews;
	}
	public void setIncludeCanvasViews(boolean includeCanvasViews) {
		this.includeCanvasViews = includeCanvasViews;
	}
	public boolean isIncludePrivateViews() {
		return includePrivateViews;
	}
	public void setIncludePrivateViews(boolean includePrivateViews) {
		this.includePrivateViews = includePrivateViews;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("GetCubeViewsRequest [includeTM1Views=").append(includeTM1Views)
				.append(", includeCanvasViews=").append(includeCanvasViews).append(", includePrivateViews=")
				.append(includePrivateViews).append("]").toString();
	}
	
}
