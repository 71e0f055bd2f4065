/*
 * Posts one page-log entry while file logging and the pulse address are switched on. It then reads
 * the CSV file and the logs that each stub server recorded. Both settings are switched back off in
 * finally, and a second post afterwards must change neither the file nor dev's log count.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import tm1stub.Tm1StubServer;

/** Page-usage logs: a CSV line in WEB-INF/logs and a post to each logged-in instance's page-log endpoint. */
class PageLogsTest {

	static final String LOG = "{\"pageName\":\"Sales\",\"pageUrl\":\"/sales\",\"parameters\":{\"region\":\"USA\"}}";

	/**
	 * Polls up to 100 times at 50 ms apart, about five seconds in all, until the server holds at
	 * least count logs. It returns what it has either way, so the caller's asserts show any
	 * shortfall.
	 */
	static JsonArray received(Tm1StubServer server, int count) throws InterruptedException {
		for (int i = 0; i < 100 && server.pageLogs().size() < count; i++) {
			Thread.sleep(50);
		}
		return server.pageLogs();
	}

	static List<String> lines() throws Exception {
		return Files.readAllLines(TestServer.file("WEB-INF/logs/page-logs.csv").toPath());
	}

	@Test
	void pageLogsGoToTheFileAndTheEndpoints() throws Exception {
		// The client is logged into both dev and legacy, so one post is logged against both
		// instances.
		Client client = TestServer.admin("dev", "legacy");
		client.get("/api/users/dev");
		TestServer.setting("logToFile", new JsonPrimitive(true));
		TestServer.setting("logPulseAddress", new JsonPrimitive(TestServer.tm1Url("/pagelog")));
		try {
			assertEquals(200, client.post("/api/logs/page", LOG).statusCode());
		} finally {
			TestServer.setting("logToFile", new JsonPrimitive(false));
			TestServer.setting("logPulseAddress", new JsonPrimitive(""));
		}
		List<String> lines = lines();
		assertEquals("Page Name,Page URL,Parameters,Instance,User Name,Friendly Name", lines.get(0));
		// The parameters JSON sits in one CSV field with its quotes doubled. The instance names
		// are joined as "dev, legacy" inside one quoted field.
		assertTrue(lines.contains("Sales,/sales,\"{\"\"region\"\":\"\"USA\"\"}\",\"dev, legacy\",admin,Administrator"), lines.toString());

		// the setting's address for dev, the instance's own for legacy
		for (Tm1StubServer server : new Tm1StubServer[] { TestServer.tm1, TestServer.legacy }) {
			JsonObject received = received(server, 1).get(0).getAsJsonObject();
			// Each received log arrives at the base path with canvaslog appended. The log body
			// carries the page name and the user name.
			assertEquals("/pagelog/canvaslog", received.get("path").getAsString());
			assertEquals("Sales", received.getAsJsonObject("log").get("pageName").getAsString());
			assertEquals("admin", received.getAsJsonObject("log").get("userName").getAsString());
		}

		assertEquals(200, client.post("/api/logs/page", LOG).statusCode());
		// With both settings off, the file keeps its earlier lines and dev's server still holds
		// exactly one log.
		assertEquals(lines, lines());
		assertEquals(1, TestServer.tm1.pageLogs().size());
	}
}
