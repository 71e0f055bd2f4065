/*
 * Receives an OpenID Connect discovery document. Field names are the document's snake_case keys,
 * so a JSON mapper that binds by field name fills them without renaming. No field has an
 * initializer, so any key missing from the document leaves its field null. Lists stay null rather
 * than empty when absent, and request_parameter_supported is a Boolean, not a boolean, so a
 * missing value stays distinct from false. toString prints every field, including each list's
 * elements.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class OIDCWellKnownConfiguration {
	
	 /**
	  * Identifier of the provider that issues tokens.
	  */
	 public String issuer;
	 /**
	  * Where the browser is sent to sign in and approve the client.
	  */
	 public String authorization_endpoint;
	 /**
	  * Where an authorization code or other grant is exchanged for tokens.
	  */
	 public String token_endpoint;
	 public String userinfo_endpoint;
	 public String registration_endpoint;
	 public String jwks_uri;
	 public List<String> response_types_supported;
	 public List<String> response_modes_supported;
	 public List<String> grant_types_supported;
	 public List<String> subject_types_supported;
	 public List<String> id_token_signing_alg_values_supported;
	 public List<String> scopes_supported;
	 public List<String> token_endpoint_auth_methods_supported;
	 public List<String> claims_supported;
	 /**
	  * PKCE methods the provider accepts; null when the provider lists none.
	  */
	 public List<String> code_challenge_methods_supported;
	 public String introspection_endpoint;
	 public List<String> introspection_endpoint_auth_methods_supported;
	 public String revocation_endpoint;
	 public List<String> revocation_endpoint_auth_methods_supported;
	 /**
	  * Logout endpoint; null when the provider offers none.
	  */
	 public String end_session_endpoint;
	 /**
	  * Boxed, so unboxing it while null throws NullPointerException.
	  */
	 public Boolean request_parameter_supported;
	 public List<String> request_object_signing_alg_values_supported;
	@Override
	public String toString() {
		return "OIDCWellKnownConfiguration [issuer=" + issuer + ", authorization_endpoint=" + authorization_endpoint
				+ ", token_endpoint=" + token_endpoint + ", userinfo_endpoint=" + userinfo_endpoint
				+ ", registration_endpoint=" + registration_endpoint + ", jwks_uri=" + jwks_uri
				+ ", response_types_supported=" + response_types_supported + ", response_modes_supported="
				+ response_modes_supported + ", grant_types_supported=" + grant_types_supported
				+ ", subject_types_supported=" + subject_types_supported + ", id_token_signing_alg_values_supported="
				+ id_token_signing_alg_values_supported + ", scopes_supported=" + scopes_supported
				+ ", token_endpoint_auth_methods_supported=" + token_endpoint_auth_methods_supported
				+ ", claims_supported=" + claims_supported + ", code_challenge_methods_supported="
				+ code_challenge_methods_supported + ", introspection_endpoint=" + introspection_endpoint
				+ ", introspection_endpoint_auth_methods_supported="
				+ introspection_endpoint_auth_methods_supported + ", revocation_endpoint=" + revocation_endpoint
				+ ", revocation_endpoint_auth_methods_supported=" + revocation_endpoint_auth_methods_supported
				+ ", end_session_endpoint=" + end_session_endpoint + ", request_parameter_supported="
				+ request_parameter_supported + ", request_object_signing_alg_values_supported="
				+ request_object_signing_alg_values_supported + "]";
	}
	
}
