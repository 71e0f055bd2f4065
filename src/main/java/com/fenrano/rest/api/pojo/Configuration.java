/*
 * Public-field holder for a server's ProductVersion, ServerName and AdminHost; toString lists all
 * three.
 */
package com.fenrano.rest.api.pojo;

public class Configuration {
	public String ProductVersion;
	public String ServerName;
	public String AdminHost;
	
	@Override
	public String toString() {
		return "Configuration [ProductVersion=" + ProductVersion
				+ ", ServerName=" + ServerName + ", AdminHost=" + AdminHost
				+ "]";
	}
}
