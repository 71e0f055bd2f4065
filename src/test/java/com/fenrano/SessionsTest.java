/*
 * Logs fresh clients into the instances configured on the test server. It checks instance,
 * session, token and user routes, version-based capabilities, logging out, web-session expiry and
 * the license check. Each test makes its own Client, so sessions are not shared between tests.
 * direct() calls the stub server without going through the app, to see whether a server session is
 * still open.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.catalina.Context;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Instances, logging in and out, users: the app against the TM1 stand-in. */
class SessionsTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void instanceRoutes() throws Exception {
		Client client = new Client();
		// Without a session the configuration route is 401. The authentications, cam-uri and
		// settings routes still answer.
		assertEquals(401, client.get("/api/instances/dev").statusCode());
		JsonObject auth = Client.json(client.get("/api/instances/dev/authentications")).getAsJsonObject();
		assertTrue(auth.get("Basic").getAsBoolean());
		assertFalse(auth.get("CAMPassport").getAsBoolean());
		assertEquals("Basic realm=\"TM1\"", Client.json(client.get("/api/instances/dev/cam-uri")).getAsString());
		assertEquals("dev", Client.json(client.get("/api/instances/dev/settings")).getAsJsonObject().get("name").getAsString());

		for (String instance : new String[] { "dev", "legacy", "sso", "cam" }) {
			TestServer.login(client, instance, "admin", "apple");
		}
		JsonObject configuration = Client.json(client.get("/api/instances/dev")).getAsJsonObject();
		assertEquals("dev", configuration.get("ServerName").getAsString());
		assertEquals("11.8.01000.1", configuration.get("ProductVersion").getAsString());
		// Once the client is logged in, the authentications route answers 400.
		assertEquals(400, client.get("/api/instances/dev/authentications").statusCode());

		JsonObject versions = Client.json(client.get("/api/instances/versions")).getAsJsonObject();
		assertEquals(10, versions.getAsJsonObject("dev").get("fixPackNumber").getAsInt());
		assertEquals(5, versions.getAsJsonObject("legacy").get("fixPackNumber").getAsInt());

		HttpResponse<String> unknown = client.get("/api/instances/nowhere/settings");
		assertTrue(Client.json(unknown).getAsJsonObject().get("message").getAsString().startsWith("Instance not found: nowhere"));
	}

	@Test
	void webSheetTokens() throws Exception {
		Client client = new Client();
		// legacy's web-sheet server logs the user in at the server, dev has none
		String token = Client.json(client.post("/api/sessions/legacy/login", TestServer.loginBody(TestServer.basic("admin", "apple")))).getAsJsonObject()
				.get("SessionToken").getAsString();
		// Dev's login answers with the JSON literal null instead of a session token.
		assertEquals("null", client.post("/api/sessions/dev/login", TestServer.loginBody(TestServer.basic("admin", "apple"))).body());

		assertEquals(201, client.post("/api/tokens/save", "{\"instance\":\"legacy\",\"username\":\"admin\",\"sessionToken\":\"" + token
				+ "\",\"tm1Server\":\"dev\"}").statusCode());
		JsonObject saved = Client.json(client.get("/api/tokens/legacy")).getAsJsonObject();
		assertEquals(token, saved.get("sessionToken").getAsString());
		assertEquals("localhost", saved.get("tm1AdminServer").getAsString());
		assertTrue(Client.json(client.get("/api/tokens")).getAsJsonObject().has("legacy"));
		// Deleting by GET answers 204, after which the saved token is gone and its route answers
		// 404.
		assertEquals(204, client.get("/api/tokens/legacy/delete").statusCode());
		assertEquals(404, client.get("/api/tokens/legacy").statusCode());
	}

	@Test
	void capabilitiesFollowTheServerVersion() throws Exception {
		Client client = new Client();
		TestServer.login(client, "dev", "admin", "apple");
		TestServer.login(client, "legacy", "admin", "apple");
		JsonObject current = Client.json(client.get("/api/instances/dev/capabilities")).getAsJsonObject();
		JsonObject old = Client.json(client.get("/api/instances/legacy/capabilities")).getAsJsonObject();
		// Each of the four capabilities is true on dev and false on legacy.
		for (String gate : new String[] { "DrillThrough", "AlternateHierarchies", "MDXView", "TraceCalculation" }) {
			assertTrue(current.get(gate).getAsBoolean(), gate);
			assertFalse(old.get(gate).getAsBoolean(), gate);
		}
	}

	@Test
	void logInSaveAndUser() throws Exception {
		Client client = new Client();
		// A wrong password is answered 401 and opens no session, so the security check below is
		// also 401.
		assertEquals(401, client.post("/api/sessions/dev/login", TestServer.loginBody(TestServer.basic("admin", "wrong"))).statusCode());
		assertEquals(401, client.get("/api/sec?instance=dev").statusCode());

		TestServer.login(client, "dev", "jane", "secret");
		assertEquals(200, client.get("/api/sec?instance=dev").statusCode());
		// Once any session exists, the security check answers 200 even without an instance
		// parameter.
		assertEquals(200, client.get("/api/sec").statusCode());
		JsonObject session = Client.json(client.get("/api/sessions/dev")).getAsJsonObject();
		assertEquals("jane", session.get("userName").getAsString());
		assertNotNull(session.get("tm1SessionId").getAsString());
		assertTrue(Client.json(client.get("/api/sessions")).getAsJsonObject().has("dev"));

		JsonObject user = Client.json(client.get("/api/users/dev")).getAsJsonObject();
		assertEquals("jane", user.get("Name").getAsString());
		assertEquals("Jane Doe", user.get("defaultDisplay").getAsString());
		assertEquals("Sales", user.getAsJsonArray("Groups").get(0).getAsJsonObject().get("Name").getAsString());
		assertEquals("jane", Client.json(client.get("/api/users")).getAsJsonObject().getAsJsonObject("dev").get("Name").getAsString());

		// Stores dev as the session instance; its name is read back next.
		assertEquals(200, client.post("/api/sessions/dev/session-instance", "{\"restUri\":\"x\"}").statusCode());
		assertEquals("dev", Client.json(client.get("/api/sessions/session-instance-login")).getAsJsonObject().get("name").getAsString());
		client.get("/api/sessions/session-instance-login-reset");
		// After the reset, the session instance reads as the JSON literal null.
		assertEquals("null", client.get("/api/sessions/session-instance-login").body());
	}

	@Test
	void logOutClosesTheServerSession() throws Exception {
		// Both routes must end the session the same way: 204, then 401 on the instance and null
		// for the session.
		for (String route : new String[] { "logout", "delete" }) {
			Client client = new Client();
			TestServer.login(client, "dev", "admin", "apple");
			assertEquals(200, client.get("/api/instances/dev").statusCode());
			assertEquals(204, client.get("/api/sessions/dev/" + route).statusCode());
			assertEquals(401, client.get("/api/instances/dev").statusCode());
			assertEquals("null", client.get("/api/sessions/dev").body());
		}
	}

	@Test
	void expiredWebSessionClosesTheServerSession() throws Exception {
		Client client = new Client();
		TestServer.login(client, "dev", "admin", "apple");
		String tm1Session = Client.json(client.get("/api/sessions/dev")).getAsJsonObject().get("tm1SessionId").getAsString();
		// The server session answers 200 when called directly with its cookie.
		assertEquals(200, direct(tm1Session));

		// The root context, named by the empty string, holds the app's web sessions. Expiring each
		// one should close the server session, so the direct call becomes 401.
		Context context = (Context) TestServer.tomcat().getHost().findChild("");
		for (org.apache.catalina.Session web : context.getManager().findSessions()) {
			web.expire();
		}
		assertEquals(401, direct(tm1Session));
	}

	private static int direct(String tm1Session) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.tm1Url("/api/v1/Configuration")))
				.header("Cookie", "TM1SessionId=" + tm1Session).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	@Test
	void withoutTheLicenseNothingReachesTheServer() throws Exception {
		TestServer.setLicense(false);
		try {
			// The stub's request count is taken before the login, and it must be unchanged after
			// the refused login. The finally block restores a valid license.
			int before = TestServer.tm1.requests();
			HttpResponse<String> response = new Client().post("/api/sessions/dev/login", TestServer.loginBody(TestServer.basic("admin", "apple")));
			assertEquals(500, response.statusCode());
			assertTrue(response.body().contains("The license is invalid"));
			assertEquals(before, TestServer.tm1.requests());
		} finally {
			TestServer.setLicense(true);
		}
	}
}
