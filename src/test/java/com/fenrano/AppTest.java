/*
 * Checks the public pages and app routes served by TestServer: the rendered index and admin pages,
 * the name, settings, menus and states routes, saving of user menus and states, the license check,
 * system info, start-up effects and the response filters. All tests share one server, started once
 * in start().
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.security.Security;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void pagesShowVersionAndSettings() throws Exception {
		Client client = new Client();
		for (String path : new String[] { "/", "/index" }) {
			HttpResponse<String> page = client.get(path);
			assertEquals(200, page.statusCode());
			// Both / and /index must render the application name from the settings inside an h1.
			assertTrue(page.body().contains("<h1>Web Services</h1>"), page.body());
			assertTrue(page.body().contains("Version 3.2.0"));
		}
		HttpResponse<String> admin = client.get("/admin");
		assertTrue(admin.body().contains("Web Services administration"));
		assertTrue(admin.body().contains("editor theme monokai"));
	}

	@Test
	void appRoutesAnswerFromTheSettings() throws Exception {
		Client client = new Client();
		assertEquals("Web Services", Client.json(client.get("/api/app/name")).getAsJsonObject().get("name").getAsString());
		assertEquals("Web Services", Client.json(client.get("/api/app/info")).getAsJsonObject().get("name").getAsString());
		assertEquals("en", Client.json(client.get("/api/app/settings")).getAsJsonObject().get("locale").getAsString());
		JsonObject menus = Client.json(client.get("/api/app/menus")).getAsJsonObject();
		// The menus route returns a single root object with a data.page value, not an array.
		assertEquals("Home", menus.get("label").getAsString());
		assertEquals("home", menus.getAsJsonObject("data").get("page").getAsString());
		assertEquals(200, client.get("/api/app/states").statusCode());
	}

	@Test
	void userMenusAndStatesAreSaved() throws Exception {
		Client client = new Client();
		String menu = "[{\"label\":\"Sales\",\"icon_class\":\"fa fa-bar-chart\",\"data\":{\"page\":\"sales\"},"
				+ "\"children\":[{\"label\":\"Plan\",\"data\":{\"page\":\"plan\"}}]}]";
		// A menu posted with nested children must come back with the child's page intact, so the
		// whole tree is stored.
		assertEquals(200, client.post("/api/app/menus-user", menu).statusCode());
		JsonArray menus = Client.json(client.get("/api/app/menus-user")).getAsJsonArray();
		assertEquals("Sales", menus.get(0).getAsJsonObject().get("label").getAsString());
		assertEquals("plan", menus.get(0).getAsJsonObject().getAsJsonArray("children").get(0)
				.getAsJsonObject().getAsJsonObject("data").get("page").getAsString());

		String states = "{\"sales\":{\"url\":\"/sales\",\"templateUrl\":\"html/sales.html\"}}";
		// States are keyed by name, and each entry keeps both its url and its templateUrl.
		assertEquals(200, client.post("/api/app/states-user", states).statusCode());
		JsonObject read = Client.json(client.get("/api/app/states-user")).getAsJsonObject();
		assertEquals("html/sales.html", read.getAsJsonObject("sales").get("templateUrl").getAsString());
		assertEquals("/sales", read.getAsJsonObject("sales").get("url").getAsString());
	}

	@Test
	void licenseIsValidBehindTheHarnessAndInvalidOnARealStart() throws Exception {
		Client client = new Client();
		JsonObject valid = Client.json(client.get("/api/license")).getAsJsonObject();
		assertTrue(valid.get("isValid").getAsBoolean());
		// The license installed by the harness reports 364 days remaining.
		assertEquals(364, valid.get("daysRemaining").getAsInt());
		// setLicense(false) puts the server into the invalid-license state. The finally block
		// switches it back so later tests see a valid license.
		TestServer.setLicense(false);
		try {
			JsonObject invalid = Client.json(client.get("/api/license")).getAsJsonObject();
			assertFalse(invalid.get("isValid").getAsBoolean());
			assertEquals("The license is invalid", invalid.get("message").getAsString());
		} finally {
			TestServer.setLicense(true);
		}
	}

	@Test
	void systemDetailsAndInstances() throws Exception {
		Client client = new Client();
		JsonObject system = Client.json(client.get("/api/system")).getAsJsonObject();
		// Server-Info reports the servlet container, which here starts with Apache Tomcat/9. The
		// first configured instance is dev.
		assertTrue(system.get("Server-Info").getAsString().startsWith("Apache Tomcat/9"));
		JsonArray instances = Client.json(client.get("/api/instances")).getAsJsonArray();
		assertEquals("dev", instances.get(0).getAsJsonObject().get("name").getAsString());
	}

	@Test
	void startUpAndFilters() throws Exception {
		// Start-up must store the Quartz scheduler factory in the servlet context and install
		// NaiveTrustProvider as the default trust manager algorithm.
		assertNotNull(TestServer.servletContext().getAttribute("org.quartz.impl.StdSchedulerFactory.KEY"));
		assertNotNull(Security.getProvider("NaiveTrustProvider"));
		assertEquals("NaiveTrustAlgorithm", Security.getProperty("ssl.TrustManagerFactory.algorithm"));
		// startLog holds the log captured while the server started. It must include both the SMTP
		// settings warning and the completion message.
		String log = TestServer.startLog;
		assertTrue(log.contains("SMTP settings must be set"));
		assertTrue(log.contains("Application startup is complete"));

		Client client = new Client();
		// A PUT is refused with 403 and a body naming the method.
		HttpResponse<String> put = client.send("PUT", "/api/app/name", "{}");
		assertEquals(403, put.statusCode());
		assertTrue(put.body().contains("PUT METHOD NOT ALLOWED"));
		HttpResponse<String> index = client.get("/index");
		// The /index response must carry X-Frame-Options SAMEORIGIN and X-Content-Type-Options
		// nosniff.
		assertEquals("SAMEORIGIN", index.headers().firstValue("X-Frame-Options").orElse(null));
		assertEquals("nosniff", index.headers().firstValue("X-Content-Type-Options").orElse(null));
	}
}
