/*
 * Names a dimension and hierarchy whose subsets are wanted, with flags for including private
 * objects and for forcing a cache update; both flags start false.
 */
package com.fenrano.rest.api.pojo;

import org.apache.commons.lang3.StringUtils;

public class DimensionSubsetRequest extends BaseRequest {
	
	private String dimension;
	private String hierarchy;
	private boolean includePrivateObjects = false;
	private boolean forceUpdateCache = false;
	
	public String getDimension() {
		return dimension;
	}
	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
	public String getHierarchy() {
		// A null or empty hierarchy is replaced by the dimension name and stored back, so it stays
		// fixed even if setDimension runs later. For example, dimension "Region" with hierarchy
		// null yields "Region", and toString then shows it.
		if(StringUtils.isEmpty(hierarchy)){
			hierarchy = dimension;
		}
		return hierarchy;
	}
	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}
	public boolean isIncludePrivateObjects() {
		return includePrivateObjects;
	}
	public void setIncludePrivateObjects(boolean includePrivateObjects) {
		this.includePrivateObjects = includePrivateObjects;
	}
	public boolean isForceUpdateCache() {
		return forceUpdateCache;
	}
	public void setForceUpdateCache(boolean forceUpdateCache) {
		this.forceUpdateCache = forceUpdateCache;
	}
	@Override
	public String toString() {
		return new StringBuilder("DimensionSubsetRequest [dimension=").append(dimension).append(", hierarchy=")
				.append(hierarchy).append(", includePrivateObjects=").append(includePrivateObjects)
				.append(", forceUpdateCache=").append(forceUpdateCache).append("]").toString();
	}
	
	
}
