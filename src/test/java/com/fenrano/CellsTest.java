/*
 * Tests the cell routes on instance dev through one admin Client shared by all tests: single and
 * batch reads, writes and their roll-up into consolidations, comments, drill-through, calculation
 * and feeder tracing, MDX queries, cellset cleanup and active forms. The expected figures come
 * from the cube data behind dev. writeCells and comments change that data, so their checks on sums
 * are written relative to values read first, or on cells other tests do not read.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cell values: reads, writes, comments, drill-through, tracing, MDX and active forms. */
class CellsTest {

	/**
	 * Logged in once in start() by TestServer.admin("dev") and reused by every test.
	 */
	static Client client;

	@BeforeAll
	static void start() throws Exception {
		client = TestServer.admin("dev");
	}

	static JsonObject dbr(String cube, String elements) throws Exception {
		// Only spaces are percent-encoded. The commas between elements stay literal in the path,
		// so Road Bike becomes Road%20Bike.
		HttpResponse<String> response = client.get("/api/dbr/dev/" + cube + "/" + elements.replace(" ", "%20"));
		// Passing the body as the message shows the server's error when a read fails.
		assertEquals(200, response.statusCode(), response.body());
		return Client.json(response).getAsJsonObject();
	}

	static double value(String cube, String elements) throws Exception {
		return dbr(cube, elements).get("Value").getAsDouble();
	}

	@Test
	void readCells() throws Exception {
		assertEquals(400, client.get("/api/dbr").statusCode());
		JsonObject leaf = dbr("Sales", "Germany,Road Bike,Jan,Units");
		// A leaf cell is writable, and it is annotated because it holds the Launch promotion
		// comment.
		assertEquals(10, leaf.get("Value").getAsDouble());
		assertFalse(leaf.get("isReadOnly").getAsBoolean());
		assertTrue(leaf.get("isAnnotated").getAsBoolean());
		// Europe, Bikes, Q1 of Units less Returns: 10 + 12 + 5 + 7 - 1
		JsonObject consolidated = dbr("Sales", "Europe,Bikes,Q1,Net Units");
		assertEquals(33, consolidated.get("Value").getAsDouble());
		assertTrue(consolidated.get("isConsolidated").getAsBoolean());
		assertTrue(consolidated.get("isReadOnly").getAsBoolean());
		// An element may be given with a prefix before ::, as in By Currency::EUR Countries, and
		// still resolve to a value.
		assertEquals(20, value("Sales", "By Currency::EUR Countries,Helmet,Jan,Units"));

		// The answer is an object keyed by each request's id. An unknown element (c) or an empty
		// one (e) gives that entry statusCode 400 instead of failing the batch.
		JsonObject batch = Client.json(client.post("/api/dbr/batch", "["
				+ "{\"id\":\"a\",\"instance\":\"dev\",\"cube\":\"Sales\",\"elements\":\"Germany,Road Bike,Jan,Units\"},"
				+ "{\"id\":\"b\",\"instance\":\"dev\",\"cube\":\"Sales\",\"elements\":\"USA,Road Bike,Jan,Units\"},"
				+ "{\"id\":\"c\",\"instance\":\"dev\",\"cube\":\"Plan\",\"elements\":\"Actual,Atlantis,Jan\"},"
				+ "{\"id\":\"d\",\"instance\":\"dev\",\"cube\":\"Plan\",\"elements\":\"Variance,Germany,Jan\",\"isValueOnly\":true},"
				+ "{\"id\":\"e\",\"instance\":\"dev\",\"cube\":\"Plan\",\"elements\":\"Actual,,Jan\"}]")).getAsJsonObject();
		assertEquals(10, batch.getAsJsonObject("a").get("Value").getAsDouble());
		assertEquals(30, batch.getAsJsonObject("b").get("Value").getAsDouble());
		assertEquals(400, batch.getAsJsonObject("c").get("statusCode").getAsInt());
		assertTrue(batch.getAsJsonObject("c").get("errorMessage").getAsString().contains("Atlantis"));
		assertEquals(10, batch.getAsJsonObject("d").get("Value").getAsDouble());
		assertEquals(400, batch.getAsJsonObject("e").get("statusCode").getAsInt());

		JsonArray picklist = Client.json(client.post("/api/dbr/picklist-values",
				"{\"instance\":\"dev\",\"cube\":\"Sales\",\"elements\":\"Germany,Road Bike,Jan,Comment\"}")).getAsJsonArray();
		// Entry 1 of the picklist is Slow, the same value writeCells later stores in a Comment
		// cell.
		assertEquals("Slow", picklist.get(1).getAsString());
		assertTrue(dbr("Sales", "Germany,Road Bike,Jan,Comment").get("HasPicklist").getAsBoolean());
	}

	@Test
	void writeCells() throws Exception {
		assertEquals(400, client.get("/api/dbs").statusCode());
		// Reads the Q1 consolidation first so the following checks hold whatever was written
		// before.
		double before = value("Sales", "Europe,Helmet,Q1,Units");
		// With the value in the path, 25 goes to France Helmet Feb Units, and Europe Helmet Q1
		// must rise by the same 25.
		assertEquals(200, client.post("/api/dbs/dev/25/Sales/France,Helmet,Feb,Units", null).statusCode());
		assertEquals(25, value("Sales", "France,Helmet,Feb,Units"));
		assertEquals(before + 25, value("Sales", "Europe,Helmet,Q1,Units"));

		// Other write shapes: value in the body with elements in the path, both in the body, and a
		// batch that also writes a Returns value and a text comment.
		assertEquals(200, client.post("/api/dbs/dev/Sales/France,Helmet,Mar,Units", "{\"value\":\"4\"}").statusCode());
		assertEquals(200, client.post("/api/dbs/dev/Sales", "{\"value\":\"3\",\"elements\":\"France,Helmet,Jan,Units\"}").statusCode());
		assertEquals(200, client.post("/api/dbs/batch", "[{\"instance\":\"dev\",\"cube\":\"Sales\",\"elements\":\"France,Helmet,Jan,Returns\",\"value\":\"2\"},"
				+ "{\"instance\":\"dev\",\"cube\":\"Sales\",\"elements\":\"France,Helmet,Jan,Comment\",\"value\":\"Slow\"}]").statusCode());
		// Q1 grows by 25 + 4 + 3 from the Feb, Mar and Jan Units writes. The Returns write is not
		// part of Units.
		assertEquals(before + 25 + 4 + 3, value("Sales", "Europe,Helmet,Q1,Units"));
		// Net Units is Units less Returns, here 3 - 2 = 1.
		assertEquals(1, value("Sales", "France,Helmet,Jan,Net Units"));
		assertEquals("Slow", dbr("Sales", "France,Helmet,Jan,Comment").get("Value").getAsString());

		// A consolidated cell is refused with 400 and a message naming it consolidated. Leaving
		// out the Measure element is also a 400.
		HttpResponse<String> refused = client.post("/api/dbs/dev/5/Sales/Europe,Helmet,Jan,Units", null);
		assertEquals(400, refused.statusCode());
		assertTrue(refused.body().contains("consolidated"), refused.body());
		assertEquals(400, client.post("/api/dbs/dev/5/Sales/France,Helmet,Jan", null).statusCode());
	}

	@Test
	void comments() throws Exception {
		// The GET route lists every comment of a cube. The POST route returns one cell's comments
		// with the text under commentValue.
		JsonArray all = Client.json(client.get("/api/dbr/dev/Sales/comments")).getAsJsonArray();
		assertEquals("Launch promotion", all.get(0).getAsJsonObject().get("Text").getAsString());
		JsonArray cell = Client.json(client.post("/api/dbr/comments", "{\"instance\":\"dev\",\"cube\":\"Sales\",\"elements\":\"Germany,Road Bike,Jan,Units\"}")).getAsJsonArray();
		assertEquals("Launch promotion", cell.get(0).getAsJsonObject().get("commentValue").getAsString());
		assertEquals("2026-01-05T09:30:00Z", cell.get(0).getAsJsonObject().get("Created").getAsString());

		// the first comment on the Plan cube adds it to the comment context first
		assertEquals(201, client.post("/api/dbr/comments/save", "{\"instance\":\"dev\",\"cube\":\"Plan\",\"elements\":\"Actual,USA,Jan\",\"comment\":\"Checked\"}").statusCode());
		// Two comments on different Plan cells: the cell read returns only its own, the cube read
		// returns both, and Creator is the logged-in admin.
		assertEquals(201, client.post("/api/dbr/comments/save", "{\"instance\":\"dev\",\"cube\":\"Plan\",\"elements\":\"Budget,USA,Jan\",\"comment\":\"Agreed\"}").statusCode());
		JsonArray saved = Client.json(client.post("/api/dbr/comments", "{\"instance\":\"dev\",\"cube\":\"Plan\",\"elements\":\"Actual,USA,Jan\"}")).getAsJsonArray();
		assertEquals(1, saved.size());
		assertEquals("Checked", saved.get(0).getAsJsonObject().get("commentValue").getAsString());
		assertEquals("admin", saved.get(0).getAsJsonObject().get("Creator").getAsString());
		assertEquals(2, Client.json(client.get("/api/dbr/dev/Plan/comments")).getAsJsonArray().size());
		// A saved comment also makes the cell read report isAnnotated.
		assertTrue(dbr("Plan", "Actual,USA,Jan").get("isAnnotated").getAsBoolean());
	}

	@Test
	void drillThrough() throws Exception {
		String cell = "{\"cube\":\"Sales\",\"elements\":\"Germany,Bikes,Q1,Units\"";
		// The body leaves out instance because dev is in the path.
		JsonArray drills = Client.json(client.post("/api/dbr/dev/drills", cell + "}")).getAsJsonArray();
		assertEquals("Source Cells", drills.get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("DrillthroughScript", drills.get(0).getAsJsonObject().get("type").getAsString());

		// The source rows of Germany Bikes Q1 Units are 10 + 12 + 5 = 27, across two products and
		// two months.
		JsonArray rows = Client.json(client.post("/api/dbr/dev/drills/Source%20Cells/transactions", cell + ",\"drillName\":\"Source Cells\"}")).getAsJsonObject().getAsJsonArray("value");
		List<String> sources = new ArrayList<>();
		for (JsonElement row : rows) {
			sources.add(row.getAsJsonObject().get("Product").getAsString() + " " + row.getAsJsonObject().get("Month").getAsString()
					+ " " + row.getAsJsonObject().get("Value").getAsInt());
		}
		assertEquals(List.of("Road Bike Jan 10", "Road Bike Feb 12", "Mountain Bike Jan 5"), sources);

		// By Month returns a cellset whose Cells 15, 12 and 0 split the same 27: Jan 10 + 5, then
		// Feb 12.
		JsonObject byMonth = Client.json(client.post("/api/dbr/dev/drills/By%20Month/transactions", cell + ",\"drillName\":\"By Month\"}")).getAsJsonObject();
		JsonArray cells = byMonth.getAsJsonArray("Cells");
		assertEquals(List.of(15.0, 12.0, 0.0), List.of(cells.get(0).getAsJsonObject().get("Value").getAsDouble(),
				cells.get(1).getAsJsonObject().get("Value").getAsDouble(), cells.get(2).getAsJsonObject().get("Value").getAsDouble()));
	}

	@Test
	void tracing() throws Exception {
		// Germany Bikes Jan Net Units is 14 = Road Bike 9 (Units 10 less Returns 1) + Mountain
		// Bike 5. Road Bike's own components carry Returns as member 3 of their Tuple.
		JsonObject trace = Client.json(client.post("/api/dbr/dev/trace-calculations", "{\"cube\":\"Sales\",\"elements\":\"Germany,Bikes,Jan,Net Units\"}")).getAsJsonObject();
		assertEquals(14, trace.get("Value").getAsDouble());
		JsonArray parts = trace.getAsJsonArray("Components");
		assertEquals(2, parts.size());
		assertEquals("Road Bike", parts.get(0).getAsJsonObject().getAsJsonArray("Tuple").get(1).getAsJsonObject().get("Name").getAsString());
		assertEquals(9, parts.get(0).getAsJsonObject().get("Value").getAsDouble());
		assertEquals("Returns", parts.get(0).getAsJsonObject().getAsJsonArray("Components").get(1).getAsJsonObject()
				.getAsJsonArray("Tuple").get(3).getAsJsonObject().get("Name").getAsString());

		// The Q1 consolidation yields three feeder entries, and the first must be reported fed.
		JsonArray fed = Client.json(client.post("/api/dbr/dev/check-feeders", "{\"cube\":\"Sales\",\"elements\":\"Germany,Bikes,Q1,Units\"}")).getAsJsonArray();
		assertEquals(3, fed.size());
		assertTrue(fed.get(0).getAsJsonObject().get("Fed").getAsBoolean());
		// Tracing from a leaf lists the cells it feeds. The first has Europe as its member 0, the
		// Region position.
		JsonObject feeders = Client.json(client.post("/api/dbr/dev/trace-feeders", "{\"cube\":\"Sales\",\"elements\":\"Germany,Road Bike,Jan,Units\"}")).getAsJsonObject();
		assertEquals("Europe", feeders.getAsJsonArray("FedCells").get(0).getAsJsonObject().getAsJsonArray("Tuple").get(0)
				.getAsJsonObject().get("Name").getAsString());
	}

	@Test
	void mdxQueries() throws Exception {
		assertEquals(400, client.get("/api/mdx").statusCode());
		String mdx = "SELECT {[Month].[Jan]} ON COLUMNS, {[Region].[Germany],[Region].[USA]} ON ROWS FROM [Sales]"
				+ " WHERE ([Product].[Road Bike],[Measure].[Units])";
		// The MDX is placed straight into the JSON string, so it must not hold double quotes. Row
		// tuple 1 is USA, and cell 1 is USA Road Bike Jan Units, 30.
		JsonObject cellset = Client.json(client.post("/api/mdx", "{\"instance\":\"dev\",\"mdx\":\"" + mdx + "\"}")).getAsJsonObject();
		assertEquals("USA", cellset.getAsJsonArray("Axes").get(1).getAsJsonObject().getAsJsonArray("Tuples").get(1)
				.getAsJsonObject().getAsJsonArray("Members").get(0).getAsJsonObject().get("Name").getAsString());
		assertEquals(30, cellset.getAsJsonArray("Cells").get(1).getAsJsonObject().get("Value").getAsDouble());
		// restPath is added to the query, and selecting only Cells leaves Axes out of the answer.
		JsonObject cells = Client.json(client.post("/api/mdx/dev", "{\"mdx\":\"" + mdx + "\",\"restPath\":\"$expand=Cells($select=Value)\"}")).getAsJsonObject();
		assertFalse(cells.has("Axes"));

		// Named queries take parameters from the URL query: with product=Mountain Bike cell 0 is
		// 5, and without it cell 1 is 12. An unknown name is 404.
		JsonArray named = Client.json(client.get("/api/mdx/dev/units-by-region?product=Mountain%20Bike")).getAsJsonObject().getAsJsonArray("Cells");
		assertEquals(5, named.get(0).getAsJsonObject().get("Value").getAsDouble());
		assertEquals(12, Client.json(client.get("/api/mdx/dev/units-by-region")).getAsJsonObject().getAsJsonArray("Cells")
				.get(1).getAsJsonObject().get("Value").getAsDouble());
		assertEquals(404, client.get("/api/mdx/dev/unknown-query").statusCode());
	}

	@Test
	void cellsetsAreDeletedWhenTheSettingsAsk() throws Exception {
		// While deleteCellsets is true, a read must leave the server's cellset count unchanged.
		// After the finally block resets it, the same read adds one cellset.
		TestServer.setting("deleteCellsets", new JsonPrimitive(true));
		try {
			int before = serverCellsets();
			value("Sales", "USA,Road Bike,Jan,Units");
			assertEquals(before, serverCellsets());
		} finally {
			TestServer.setting("deleteCellsets", new JsonPrimitive(false));
		}
		int before = serverCellsets();
		value("Sales", "USA,Road Bike,Jan,Units");
		assertEquals(before + 1, serverCellsets());
	}

	/** The cellsets the stand-in holds. */
	static int serverCellsets() throws Exception {
		// Asks the cube server directly, bypassing the application, and counts the entries of its
		// value array.
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.tm1Url("/api/v1/Cellsets")))
				.header("Authorization", TestServer.basic("admin", "apple")).build();
		String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		return JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("value").size();
	}

	@Test
	void activeForms() throws Exception {
		// The %s placeholder receives rowSuppressZero. With true, the Europe-by-Bikes rows come
		// back as 3; with false, 4 come back.
		String form = "{\"cube\":\"Sales\",\"column\":{\"Month\":\"{[Month].[Jan],[Month].[Feb]}\"},"
				+ "\"row\":{\"Region\":\"{[Region].[Europe].Children}\",\"Product\":\"{[Product].[Bikes].Children}\"},"
				+ "\"title\":{\"Measure\":\"Units\"},\"rowSuppressZero\":%s}";
		JsonObject suppressed = Client.json(client.post("/api/activeform/dev/activeform", String.format(form, "true"))).getAsJsonObject();
		JsonArray rows = suppressed.getAsJsonArray("rows");
		assertEquals(3, rows.size());
		assertEquals("Mountain Bike", rows.get(1).getAsJsonObject().getAsJsonObject("Product").get("key").getAsString());
		assertEquals("Units", suppressed.getAsJsonArray("titles").get(0).getAsJsonObject().getAsJsonObject("Measure").get("key").getAsString());
		// data is indexed by row, then column, so data[0][1] is the first row's Feb cell, 12.
		assertEquals(12, suppressed.getAsJsonArray("data").get(0).getAsJsonArray().get(1).getAsJsonObject().get("Value").getAsDouble());
		assertEquals(4, Client.json(client.post("/api/activeform/dev/activeform", String.format(form, "false"))).getAsJsonObject()
				.getAsJsonArray("rows").size());

		// With a dimension configuration, row members carry Attributes. For the first, Code is DE
		// and Manager is absent.
		JsonObject configured = Client.json(client.post("/api/activeform/dev/configuration", "{\"cube\":\"Sales\",\"column\":{\"Month\":\"Jan\"},"
				+ "\"row\":{\"Region\":\"{[Region].[Europe].Children}\"},\"title\":{\"Measure\":\"Units\",\"Product\":\"Road Bike\"},"
				+ "\"dimensionConfigurations\":[{\"dimension\":\"Region\",\"subset\":\"Europe\"}]}")).getAsJsonObject();
		JsonObject member = configured.getAsJsonArray("Axes").get(1).getAsJsonObject().getAsJsonArray("Tuples").get(0)
				.getAsJsonObject().getAsJsonArray("Members").get(0).getAsJsonObject();
		assertEquals("DE", member.getAsJsonObject("Attributes").get("Code").getAsString());
		assertNull(member.getAsJsonObject("Attributes").get("Manager"));
	}
}
