package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Single sign-on: OIDC through the provider stand-in, CAM passports from the dispatcher stand-in, Windows. */
class SignInTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/** Saves the session as the front end does after a login, and answers the TM1 user it runs as. */
	static String user(Client client, String instance) throws Exception {
		assertEquals(201, client.post("/api/sessions/save", "{\"name\":\"" + instance + "\",\"isLoggedIn\":true}").statusCode());
		return Client.json(client.get("/api/users/" + instance)).getAsJsonObject().get("Name").getAsString();
	}

	static String appBase() {
		// The port is the app's real port, written as a string in the same shape as the other
		// fields.
		return "{\"protocol\":\"http\",\"host\":\"127.0.0.1\",\"port\":\"" + URI.create(TestServer.url("/")).getPort() + "\"}";
	}

	@Test
	void oidcConfigurationAndAuthorizationCodeLogin() throws Exception {
		Client client = new Client();
		JsonObject configuration = Client.json(client.get("/api/instances/dev/oidc-configuration")).getAsJsonObject();
		assertEquals("web-services", configuration.get("clientID").getAsString());
		assertEquals(TestServer.tm1Url("/oidc/authorize"), configuration.get("authorizationEndpoint").getAsString());
		// The client secret must never appear in an answer to the browser.
		assertNull(configuration.get("clientSecret"));
		HttpResponse<String> missing = client.get("/api/instances/legacy/oidc-configuration");
		// legacy has no OIDC setup, so it answers 404 with a message rather than an empty
		// configuration.
		assertEquals(404, missing.statusCode());
		assertTrue(missing.body().contains("No OIDC configuration for the instance"));

		// the browser signs in at the provider, which sends it back to the app with a code
		String redirect = TestServer.url("/");
		// This uses a plain HttpClient, which does not follow redirects by default, so the
		// provider's Location header can be read.
		HttpResponse<String> authorize = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(configuration.get("authorizationEndpoint")
				.getAsString() + "?client_id=web-services&response_type=code&state=s1&redirect_uri=" + redirect))
				.header("Authorization", TestServer.basic("jane", "secret")).build(), HttpResponse.BodyHandlers.ofString());
		// The code is cut out of the redirect's query. With no Location header this leaves an
		// empty code.
		String code = authorize.headers().firstValue("Location").orElse("").replaceAll(".*code=([^&]*).*", "$1");
		// The state must match the one sent to the provider. appBaseUrl rebuilds the redirect
		// address, which has to equal the one given at authorize.
		String flow = "{\"code\":\"" + code + "\",\"state\":\"s1\",\"appBaseUrl\":" + appBase() + "}";
		assertEquals(200, client.post("/api/sessions/dev/login-oidc", flow).statusCode());
		assertEquals("jane", user(client, "dev"));
		// a code is good for one login
		HttpResponse<String> again = new Client().post("/api/sessions/dev/login-oidc", flow);
		// A fresh client, so no existing session can hide the refusal; the provider's
		// invalid_grant comes back with 400.
		assertEquals(400, again.statusCode());
		assertTrue(again.body().contains("invalid_grant"));

		// an app at its protocol's default port has no port in its address
		authorize = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(configuration.get("authorizationEndpoint")
				.getAsString() + "?client_id=web-services&response_type=code&state=s2&redirect_uri=http://127.0.0.1/"))
				.header("Authorization", TestServer.basic("jane", "secret")).build(), HttpResponse.BodyHandlers.ofString());
		code = authorize.headers().firstValue("Location").orElse("").replaceAll(".*code=([^&]*).*", "$1");
		assertEquals(200, new Client().post("/api/sessions/dev/login-oidc", "{\"code\":\"" + code + "\",\"state\":\"s2\","
				+ "\"appBaseUrl\":{\"protocol\":\"http\",\"host\":\"127.0.0.1\",\"port\":\"\"}}").statusCode());
	}

	@Test
	void oidcPasswordGrantLogin() throws Exception {
		Client client = new Client();
		// sso takes Basic credentials and exchanges them at the provider; a wrong password answers
		// 400, not 401.
		assertEquals(200, client.post("/api/sessions/sso/login", TestServer.loginBody(TestServer.basic("jane", "secret"))).statusCode());
		assertEquals("jane", user(client, "sso"));
		assertEquals(400, new Client().post("/api/sessions/sso/login", TestServer.loginBody(TestServer.basic("jane", "wrong"))).statusCode());
	}

	@Test
	void camPassportLogins() throws Exception {
		// a login with a namespace gets a passport from the CAM dispatcher
		HttpResponse<String> login = new Client().post("/api/sessions/cam/login", TestServer.loginBody("CAMNamespace " + AdminConsoleTest.encode("admin:apple:LDAP")));
		// The passport is issued to one client and used from another below.
		String passport = Client.json(login).getAsJsonObject().get("CAMPassport").getAsString();

		Client client = new Client();
		assertEquals(200, client.post("/api/sessions/cam/session-instance", "{\"camPassport\":\"" + passport + "\"}").statusCode());
		assertEquals("cam", Client.json(client.get("/api/sessions/session-instance-login")).getAsJsonObject().get("name").getAsString());
		// The passport sent as cam_passport logs this client in to the instance chosen by
		// session-instance.
		assertEquals(200, client.post("/api/sessions/session-instance-login", "{}", "cam_passport", passport).statusCode());
		assertEquals("admin", user(client, "cam"));
		// Relogin works only while a session instance is set; after the reset below it answers
		// 500.
		assertEquals(200, client.post("/api/sessions/cam/relogin", "{}").statusCode());
		// A passport the dispatcher did not issue answers 401.
		assertEquals(401, client.post("/api/sessions/session-instance-login", "{}", "cam_passport", "forged").statusCode());
		// The same credentials under a namespace the dispatcher does not know answer 401.
		assertEquals(401, new Client().post("/api/sessions/cam/login", TestServer.loginBody("CAMNamespace " + AdminConsoleTest.encode("admin:apple:AD"))).statusCode());
		client.get("/api/sessions/session-instance-login-reset");
		assertEquals(500, client.post("/api/sessions/cam/relogin", "{}").statusCode());
	}

	@Test
	void windowsLoginNeedsSspi() throws Exception {
		// no instance asks for Windows logins, so the Negotiate filter is not there
		assertNull(TestServer.servletContext().getFilterRegistration("WindowsAuthFilter"));
		// legacy offers Negotiate: the login goes as far as Windows' security library, which is not here
		assertEquals(500, new Client().post("/api/sessions/login-wia?instance=legacy", "{}").statusCode());
		// The log shows that the 500 comes from loading the Windows library and not from the route
		// itself.
		assertTrue(TestServer.read("WEB-INF/logs/application.log").contains("Unable to load library 'Secur32'"));
		// a session that is already signed in needs no handshake
		assertEquals(200, TestServer.admin("legacy").post("/api/sessions/login-wia?instance=legacy", "{}").statusCode());
		assertFalse(Client.json(new Client().get("/api/instances/dev/authentications")).getAsJsonObject().get("WindowsIntegrated").getAsBoolean());
	}
}
