/*
 * Carries a view name and an MDX string for serialization, with the type preset from
 * MdxQueries.mdxViewType.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.rest.api.MdxQueries;
import com.google.gson.annotations.SerializedName;

public class ViewMDXCreateOrUpdateOData {

	@SerializedName("@odata.type")
	private String odataType = MdxQueries.mdxViewType;

	private String Name;
	private String MDX;

	public ViewMDXCreateOrUpdateOData(String viewName, String mdx) {
		this.Name = viewName;
		this.MDX = mdx;
	}

	public String getOdataType() {
		return odataType;
	}

	public void setOdataType(String odataType) {
		this.odataType = odataType;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getMDX() {
		return MDX;
	}

	public void setMDX(String mdx) {
		MDX = mdx;
	}

	@Override
	public String toString() {
		return "ViewMDXCreateOrUpdateOData [odataType=" + odataType + ", Name=" + Name + ", MDX=" + MDX + "]";
	}

}
