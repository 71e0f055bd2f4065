/*
 * Five public boolean flags, all false by default, one per authentication mode, with a toString
 * that prints every flag by name.
 */
package com.fenrano.rest.api.pojo;

public class InstanceAuthentication {

	public boolean WindowsIntegrated = false;
	public boolean Basic = false;
	public boolean CAMNamespace = false;
	public boolean CAMPassport = false;
	public boolean OIDC = false;

	@Override
	public String toString() {
		return "InstanceAuthentication [WindowsIntegrated=" + WindowsIntegrated + ", Basic=" + Basic
				+ ", CAMNamespace=" + CAMNamespace + ", CAMPassport=" + CAMPassport + ", OIDC=" + OIDC + "]";
	}

}
