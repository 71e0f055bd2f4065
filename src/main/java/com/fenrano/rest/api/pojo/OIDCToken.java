package com.fenrano.rest.api.pojo;

/**
 * The tokens an OIDC provider's token endpoint answers with.
 */
public class OIDCToken {
	public String access_token;
	public String id_token;

	@Override
	public String toString() {
		// Prints only whether each token is present, never the token text.
		return "OIDCToken [access_token=" + (access_token != null) + ", id_token=" + (id_token != null) + "]";
	}

}
