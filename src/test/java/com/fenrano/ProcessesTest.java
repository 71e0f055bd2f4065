/*
 * Runs the process, chore, sandbox and REST pass-through endpoints with one client logged into dev
 * and legacy. Each test reads cells back through the dbr endpoint to see what a call wrote.
 * Process runs carry the CSRF token fetched once in start(). The REST allow-list is changed only
 * inside try/finally and ends up empty, which blocks every pass-through path.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Processes, chores, sandboxes and the REST pass-through against the TM1 stand-in. */
class ProcessesTest {

	static Client client;
	static String token;

	@BeforeAll
	static void start() throws Exception {
		client = TestServer.admin("dev", "legacy");
		// Sending X-CSRF-Token with the value Fetch makes the server return a token in the same
		// response header. orElseThrow fails the setup if no token comes back.
		token = client.get("/api/sec?instance=dev", "X-CSRF-Token", "Fetch").headers().firstValue("X-CSRF-Token").orElseThrow();
	}

	static double cell(String instance, String elements) throws Exception {
		// Elements are comma-separated in the Sales cube's dimension order, and spaces are encoded
		// as %20 for the path. The cell's Value is read as a double.
		return Client.json(client.get("/api/dbr/" + instance + "/Sales/" + elements.replace(" ", "%20"))).getAsJsonObject().get("Value").getAsDouble();
	}

	/**
	 * pRegion is sent as a JSON string and pUnits as a JSON number.
	 */
	static HttpResponse<String> run(String instance, String region, int units) throws Exception {
		return client.post("/api/processes", "{\"instance\":\"" + instance + "\",\"processName\":\"Load Units\",\"processExecuteBody\":"
				+ "{\"Parameters\":[{\"Name\":\"pRegion\",\"Value\":\"" + region + "\"},{\"Name\":\"pUnits\",\"Value\":" + units + "}]}}",
				"X-CSRF-Token", token);
	}

	@Test
	void runProcesses() throws Exception {
		// A GET without an instance and a process name answers 400.
		assertEquals(400, client.get("/api/processes").statusCode());
		JsonObject process = Client.json(client.get("/api/processes/dev/Load%20Units?params-only=true")).getAsJsonObject();
		assertEquals("pRegion", process.getAsJsonArray("Parameters").get(0).getAsJsonObject().get("Name").getAsString());
		assertEquals(404, client.get("/api/processes/dev/Unload").statusCode());

		assertEquals(200, run("dev", "Canada", 11).statusCode());
		assertEquals(11, cell("dev", "Canada,Road Bike,Jun,Units"));
		HttpResponse<String> failed = run("dev", "Atlantis", 1);
		assertEquals(400, failed.statusCode());
		// The server's error text is JSON-escaped inside the body, so its quotes appear as
		// backslash-quote.
		assertTrue(failed.body().contains("Element \\\"Atlantis\\\" not found in dimension \\\"Region\\\""), failed.body());

		// before 11.3 the run answers its status only
		assertEquals(204, run("legacy", "Canada", 12).statusCode());
		assertEquals(400, run("legacy", "Atlantis", 1).statusCode());

		// Without the CSRF token the process POST is refused with 403.
		assertEquals(403, client.post("/api/processes", "{}").statusCode());
		// With the token but an empty body, the execute route answers 400.
		assertEquals(400, client.post("/api/processes/dev/Load%20Units/execute", "{}", "X-CSRF-Token", token).statusCode());
	}

	@Test
	void chores() throws Exception {
		assertEquals("Nightly", Client.json(client.get("/api/chores/dev")).getAsJsonArray().get(0).getAsJsonObject().get("Name").getAsString());
		assertEquals("P1DT00H00M00S", Client.json(client.get("/api/chores/dev/Nightly")).getAsJsonObject().get("Frequency").getAsString());
		JsonArray tasks = Client.json(client.get("/api/chores/dev/Nightly/detail")).getAsJsonObject().getAsJsonArray("Tasks");
		assertEquals("Load Units", tasks.get(1).getAsJsonObject().get("ProcessName").getAsString());
		assertEquals("Canada", tasks.get(1).getAsJsonObject().getAsJsonArray("Parameters").get(0).getAsJsonObject().get("Value").getAsString());

		// Replacing the tasks with a single Load Units task sets pUnits to 9. The detail then
		// lists that task at index 1, with pUnits as its parameter at index 1.
		assertEquals(200, client.post("/api/chores/dev/Nightly/update-tasks", "{\"Tasks\":[{\"Step\":1,\"ProcessName\":\"Load Units\","
				+ "\"Parameters\":[{\"Name\":\"pRegion\",\"Value\":\"Canada\"},{\"Name\":\"pUnits\",\"Value\":9}]}]}").statusCode());
		tasks = Client.json(client.get("/api/chores/dev/Nightly/detail")).getAsJsonObject().getAsJsonArray("Tasks");
		assertEquals(9, tasks.get(1).getAsJsonObject().getAsJsonArray("Parameters").get(1).getAsJsonObject().get("Value").getAsInt());

		// Executing the chore answers 204 and writes the USA and Canada Jun cells, which then read
		// 8 and 9.
		assertEquals(204, client.post("/api/chores/dev/Nightly/execute", null).statusCode());
		assertEquals(8, cell("dev", "USA,Road Bike,Jun,Units"));
		assertEquals(9, cell("dev", "Canada,Road Bike,Jun,Units"));
		assertEquals(404, client.post("/api/chores/dev/Weekly/execute", null).statusCode());
	}

	@Test
	void sandboxes() throws Exception {
		assertEquals("What If", Client.json(client.get("/api/sandboxes/dev")).getAsJsonArray().get(0).getAsJsonObject().get("Name").getAsString());
		assertEquals(200, client.post("/api/sandboxes/dev/create", "{\"name\":\"Plan B\"}").statusCode());
		assertEquals("Plan B", Client.json(client.get("/api/sandboxes/dev/Plan%20B")).getAsJsonObject().get("Name").getAsString());

		// The %s is the value written to Germany, Lights, Jun, Units inside the Plan B sandbox.
		String write = "[{\"instance\":\"dev\",\"cube\":\"Sales\",\"elements\":\"Germany,Lights,Jun,Units\",\"value\":\"%s\",\"sandbox\":\"Plan B\"}]";
		// The same cell is read twice, "s" in Plan B and "b" in the base data. The batch response
		// is keyed by these ids.
		String read = "[{\"id\":\"s\",\"instance\":\"dev\",\"cube\":\"Sales\",\"elements\":\"Germany,Lights,Jun,Units\",\"sandbox\":\"Plan B\"},"
				+ "{\"id\":\"b\",\"instance\":\"dev\",\"cube\":\"Sales\",\"elements\":\"Germany,Lights,Jun,Units\"}]";
		assertEquals(200, client.post("/api/dbs/batch", String.format(write, "40")).statusCode());
		JsonObject both = Client.json(client.post("/api/dbr/batch", read)).getAsJsonObject();
		assertEquals(40, both.getAsJsonObject("s").get("Value").getAsDouble());
		// The sandbox value differs from the base value of 0, so the flag is true.
		assertTrue(both.getAsJsonObject("s").get("isBaseValueDifferentInSandbox").getAsBoolean());
		assertEquals(0, both.getAsJsonObject("b").get("Value").getAsDouble());

		assertEquals(200, client.post("/api/sandboxes/dev/Plan%20B/publish-changes", null).statusCode());
		// Publishing copies the sandbox change to the base data, which then reads 40.
		assertEquals(40, cell("dev", "Germany,Lights,Jun,Units"));

		assertEquals(200, client.post("/api/dbs/batch", String.format(write, "50")).statusCode());
		assertEquals(200, client.post("/api/sandboxes/dev/Plan%20B/discard-changes", null).statusCode());
		// Discarding drops the unpublished write of 50, so the sandbox reads the published 40
		// again.
		assertEquals(40, Client.json(client.post("/api/dbr/batch", read)).getAsJsonObject().getAsJsonObject("s").get("Value").getAsDouble());

		assertEquals(200, client.post("/api/sandboxes/dev/Plan%20B/delete", null).statusCode());
		assertEquals(404, client.get("/api/sandboxes/dev/Plan%20B").statusCode());

		// a process runs in the sandbox named, whatever characters its name holds
		assertEquals(200, client.post("/api/sandboxes/dev/create", "{\"name\":\"R&D\"}").statusCode());
		assertEquals(200, client.post("/api/processes", "{\"instance\":\"dev\",\"sandbox\":\"R&D\",\"processName\":\"Load Units\",\"processExecuteBody\":"
				+ "{\"Parameters\":[{\"Name\":\"pRegion\",\"Value\":\"France\"},{\"Name\":\"pUnits\",\"Value\":13}]}}", "X-CSRF-Token", token).statusCode());
		// The read batch is reused for the R&D sandbox and the France, Road Bike cell. The base
		// cell stays 0 while the sandbox holds the process's 13.
		both = Client.json(client.post("/api/dbr/batch", read.replace("Plan B", "R&D").replace("Germany,Lights", "France,Road Bike"))).getAsJsonObject();
		assertEquals(13, both.getAsJsonObject("s").get("Value").getAsDouble());
		assertEquals(0, both.getAsJsonObject("b").get("Value").getAsDouble());
		// Plan B was already deleted above, so a second delete answers 404.
		assertEquals(404, client.post("/api/sandboxes/dev/Plan%20B/delete", null).statusCode());
	}

	@Test
	void restPassThrough() throws Exception {
		JsonArray allowed = new JsonArray();
		// Each entry pairs a path regular expression with one HTTP method. Requests that match no
		// entry are refused with 403, as the asserts below show.
		allowed.add(entry("/Cubes.*", "GET"));
		allowed.add(entry("/Dimensions\\('Month'\\)/Hierarchies\\('Month'\\)/Subsets.*", "GET"));
		allowed.add(entry("/Dimensions\\('Month'\\)/Hierarchies\\('Month'\\)/Subsets", "POST"));
		allowed.add(entry("/Dimensions\\('Month'\\)/Hierarchies\\('Month'\\)/Subsets\\('Spring'\\)", "PATCH"));
		allowed.add(entry("/Dimensions\\('Month'\\)/Hierarchies\\('Month'\\)/Subsets\\('Spring'\\)", "DELETE"));
		TestServer.setting("allowedRestPaths", allowed);
		try {
			// The URL-encoded filter drops cube names starting with "}", which leaves two cubes.
			assertEquals(2, Client.json(client.get("/api/rest/dev/Cubes?$select=Name&$filter=not%20startswith(Name,%27%7D%27)")).getAsJsonObject()
					.getAsJsonArray("value").size());
			assertEquals("Region", Client.json(client.get("/api/rest/dev/Cubes('Sales')/Dimensions('Region')")).getAsJsonObject().get("Name").getAsString());
			assertEquals("America", Client.json(client.get("/api/rest/dev/Cubes('Sales')/Dimensions('Region')/Hierarchies('Region')/Elements('Canada')/Parents"))
					.getAsJsonObject().getAsJsonArray("value").get(0).getAsJsonObject().get("Name").getAsString());
			String subsets = "/api/rest/dev/Dimensions('Month')/Hierarchies('Month')/Subsets";
			assertEquals(201, client.post(subsets, "{\"Name\":\"Spring\",\"Expression\":\"{[Month].[Mar],[Month].[Apr],[Month].[May]}\"}").statusCode());
			assertEquals(3, Client.json(client.get(subsets + "('Spring')/Elements")).getAsJsonObject().getAsJsonArray("value").size());
			assertEquals(204, client.send("PATCH", subsets + "('Spring')", "{\"Expression\":\"{[Month].[Apr]}\"}").statusCode());
			// The customrestheader- prefix forwards an Accept header to the server. With minimal
			// metadata the response carries @odata.context, and without the header it does not.
			JsonObject elements = Client.json(client.get(subsets + "('Spring')/Elements?$select=Name", "customrestheader-Accept",
					"application/json;odata.metadata=minimal")).getAsJsonObject();
			assertEquals("Apr", elements.getAsJsonArray("value").get(0).getAsJsonObject().get("Name").getAsString());
			assertTrue(elements.has("@odata.context"));
			assertFalse(Client.json(client.get(subsets + "('Spring')/Elements")).getAsJsonObject().has("@odata.context"));
			assertEquals(204, client.send("DELETE", subsets + "('Spring')", null).statusCode());
			assertEquals(404, client.get(subsets + "('Spring')").statusCode());

			// Dimensions matches no entry, and Cubes is allowed only for GET, so both requests are
			// refused.
			assertEquals(403, client.get("/api/rest/dev/Dimensions").statusCode());
			assertEquals(403, client.send("DELETE", "/api/rest/dev/Cubes('Sales')", null).statusCode());
		} finally {
			TestServer.setting("allowedRestPaths", new JsonArray());
		}
		// Once the list is emptied, even the Cubes GET that passed above is refused.
		assertEquals(403, client.get("/api/rest/dev/Cubes").statusCode());
	}

	static JsonObject entry(String path, String method) {
		JsonObject entry = new JsonObject();
		entry.addProperty("path", path);
		entry.addProperty("method", method);
		return entry;
	}
}
