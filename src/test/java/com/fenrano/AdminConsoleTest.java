/*
 * Exercises the admin console over HTTP against TestServer: login and logout, protected routes,
 * password change, settings save, and how broken config files are handled. Each test uses its own
 * Client. Tests that change shared state (the admin password, config files, cached context
 * attributes) restore it in a finally block, so other tests still log in and read the normal
 * settings.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdminConsoleTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Builds the login JSON by concatenation, so user must not contain quotes. The password is
	 * sent Base64-encoded as encryptedPassword.
	 */
	static String login(String user, String password) {
		return "{\"username\":\"" + user + "\",\"encryptedPassword\":\"" + encode(password) + "\"}";
	}

	static String encode(String text) {
		// getBytes() uses the platform default charset, which gives the same bytes for the ASCII
		// passwords used here.
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	/** Logs a new client in with the default admin user that the program creates. */
	static Client admin() throws Exception {
		Client client = new Client();
		assertEquals(200, client.post("/api/admin/sessions/login", login("admin", "canvas")).statusCode());
		return client;
	}

	@Test
	void logInCheckAndLogOut() throws Exception {
		Client client = admin();
		assertEquals(200, client.get("/api/admin/sessions/check").statusCode());
		assertEquals(200, client.get("/api/admin/sessions/logout").statusCode());
		// After logout, the same client's session check turns to 403.
		assertEquals(403, client.get("/api/admin/sessions/check").statusCode());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		Client client = new Client();
		HttpResponse<String> response = client.post("/api/admin/sessions/login", login("admin", "wrong"));
		assertEquals(400, response.statusCode());
		assertEquals(403, client.get("/api/admin/sessions/check").statusCode());
		// A failed login must leave the admin user in security.json.
		assertTrue(TestServer.read("WEB-INF/config/security.json").contains("\"admin\""));
	}

	@Test
	void adminRoutesNeedTheLogin() throws Exception {
		Client client = new Client();
		for (String path : new String[] { "/api/admin/settings", "/api/admin/tasks", "/api/admin/editor/list" }) {
			HttpResponse<String> response = client.get(path);
			assertEquals(403, response.statusCode(), path);
			// Each admin path answers 403 with the JSON message Unauthorised when no login was
			// made.
			assertEquals("Unauthorised", Client.json(response).getAsJsonObject().get("message").getAsString());
		}
	}

	@Test
	void passwordUpdateLogsInWithTheNewPassword() throws Exception {
		Client client = admin();
		String update = "{\"username\":\"admin\",\"encryptedPassword\":\"" + encode("canvas")
				+ "\",\"encryptedNewPassword\":\"" + encode("s3cret") + "\"}";
		assertEquals(200, client.post("/api/admin/users/update", update).statusCode());
		try {
			assertEquals(400, new Client().post("/api/admin/sessions/login", login("admin", "canvas")).statusCode());
			assertEquals(200, new Client().post("/api/admin/sessions/login", login("admin", "s3cret")).statusCode());
			// Replacing the encoded old password with a wrong one checks that an update needs the
			// current password.
			String wrongOld = update.replace(encode("canvas"), encode("nope"));
			assertEquals(400, client.post("/api/admin/users/update", wrongOld).statusCode());
		} finally {
			// Restores the original password, so admin() keeps working in the other tests.
			String back = "{\"username\":\"admin\",\"encryptedPassword\":\"" + encode("s3cret")
					+ "\",\"encryptedNewPassword\":\"" + encode("canvas") + "\"}";
			assertEquals(200, client.post("/api/admin/users/update", back).statusCode());
		}
	}

	@Test
	void savedSettingIsReadBackAndWritten() throws Exception {
		Client client = admin();
		JsonObject settings = Client.json(client.get("/api/admin/settings")).getAsJsonObject();
		assertEquals("Web Services", settings.get("applicationName").getAsString());
		settings.addProperty("cacheSessionTimeoutInMinutes", 7);
		assertEquals(200, client.post("/api/admin/settings/save", settings.toString()).statusCode());

		JsonObject read = Client.json(client.get("/api/admin/settings")).getAsJsonObject();
		assertEquals(7, read.get("cacheSessionTimeoutInMinutes").getAsInt());
		// The saved value must reach settings.json on disk, not only the copy served back.
		assertTrue(TestServer.read("WEB-INF/config/settings.json").contains("\"cacheSessionTimeoutInMinutes\": 7"));
	}

	/** Settings and users files that cannot be read, after a hand edit, are left for mending; empty ones take the defaults. */
	@Test
	void unreadableSettingsAndUsersFilesAreKept() throws Exception {
		String[][] files = { { "WEB-INF/config/settings.json", "CACHE-APPSETTINGS" }, { "WEB-INF/config/security.json", "CACHE-APPSECURITY" } };
		for (String[] file : files) {
			String saved = TestServer.read(file[0]);
			try {
				for (String content : new String[] { "{ \"users\": [ }", "" }) {
					FileUtils.writeStringToFile(TestServer.file(file[0]), content, "UTF-8");
					// Removing the cached context attribute makes the next request reread the file
					// just written.
					TestServer.servletContext().removeAttribute(file[1]);
					assertEquals(200, admin().get("/api/admin/settings").statusCode(), file[0] + " holding: " + content);
					// Only the malformed content must survive unchanged. The empty file may be
					// replaced with defaults.
					if (!content.isEmpty()) {
						assertEquals(content, TestServer.read(file[0]));
					}
				}
			} finally {
				FileUtils.writeStringToFile(TestServer.file(file[0]), saved, "UTF-8");
				TestServer.servletContext().removeAttribute(file[1]);
			}
		}
	}
}
