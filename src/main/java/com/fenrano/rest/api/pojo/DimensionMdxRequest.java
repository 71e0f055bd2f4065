/*
 * Carries a request about one dimension and hierarchy, together with an MDX expression, a drill
 * action and a member unique name, on top of the fields inherited from BaseRequest.
 */
package com.fenrano.rest.api.pojo;

public class DimensionMdxRequest extends BaseRequest {
	
	private String dimension;
	private String hierarchy;
	private String mdx;
	private String drillAction;
	private String uniqueName;
	
	public String getDimension() {
		return dimension;
	}
	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
	public String getMdx() {
		return mdx;
	}
	public void setMdx(String mdx) {
		this.mdx = mdx;
	}
	public String getDrillAction() {
		return drillAction;
	}
	public void setDrillAction(String drillAction) {
		this.drillAction = drillAction;
	}
	public String getUniqueName() {
		return uniqueName;
	}
	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}
	/**
	 * Unlike ElementRequest and DimensionSubsetRequest, this getter does not fall back to the
	 * dimension name; it returns null or an empty string as stored.
	 */
	public String getHierarchy() {
		return hierarchy;
	}
	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	@Override
	public String toString() {
		return new StringBuilder("DimensionMdxRequest [dimension=").append(dimension).append(", hierarchy=")
				.append(hierarchy).append(", mdx=").append(mdx).append(", drillAction=").append(drillAction)
				.append(", uniqueName=").append(uniqueName).append("]").toString();
	}
}
