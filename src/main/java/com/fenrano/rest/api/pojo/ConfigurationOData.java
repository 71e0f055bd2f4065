/*
 * Carries one product version string, settable and readable, and printed by toString in a
 * bracketed form.
 */
package com.fenrano.rest.api.pojo;

public class ConfigurationOData {
	private String ProductVersion;

	public String getProductVersion() {
		return ProductVersion;
	}

	public void setProductVersion(String productVersion) {
		ProductVersion = productVersion;
	}

	@Override
	public String toString() {
		// A null version appears as the text "null" through string concatenation.
		return "ConfigurationOData [ProductVersion=" + ProductVersion + "]";
	}
	
}
