/*
 * Public fields for an OIDC client: its id and secret, the discovery endpoint and the
 * authorization endpoint, with a toString that prints every field.
 */
package com.fenrano.rest.api.pojo;

public class OIDCConfiguration {

	 public String clientID;
	 public String clientSecret;
	 public String discoveryEndpoint;
	 public String authorizationEndpoint;
	
	@Override
	public String toString() {
		return "OIDCConfiguration [clientID=" + clientID + ", clientSecret=" + clientSecret + ", discoveryEndpoint="
				+ discoveryEndpoint + ", authorizationEndpoint=" + authorizationEndpoint + "]";
	}
}
