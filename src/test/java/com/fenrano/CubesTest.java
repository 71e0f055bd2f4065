/*
 * Drives the /api/cubes routes of instance dev through one admin Client and checks the answers
 * against fixed Sales data. The routes covered are cube and dimension listing, view listing with
 * the private and canvas switches, view execution, canvas-view data, MDX building and
 * verification, view conversion, view saving and 404 answers. Every test shares the static client
 * opened once in start. saveAndReadBackViews also writes view files on the server and logs a
 * second Client in as jane. values and names turn cellsets and arrays into plain lists, so
 * assertions compare whole lists in order.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cubes, views and canvas views (/api/cubes) against the TM1 stand-in's Sales cube. */
class CubesTest {

	/**
	 * Set once in start and shared by every test, so one session cookie carries across all of
	 * them.
	 */
	static Client client;

	@BeforeAll
	static void start() throws Exception {
		client = TestServer.admin("dev");
		// The response is discarded; the call is made once before any test runs.
		client.get("/api/users/dev");
	}

	/**
	 * Fails with the body as the message unless the status is 200. It then reads Value from each
	 * entry of Cells, in cell order; a Value that is not a number makes getAsDouble throw.
	 */
	static List<Double> values(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		List<Double> values = new ArrayList<>();
		for (JsonElement cell : Client.json(response).getAsJsonObject().getAsJsonArray("Cells")) {
			values.add(cell.getAsJsonObject().get("Value").getAsDouble());
		}
		return values;
	}

	/**
	 * Reads the string under key from each object in order. A missing key gives null from get, and
	 * getAsString on it throws NullPointerException.
	 */
	static List<String> names(JsonArray array, String key) {
		List<String> names = new ArrayList<>();
		for (JsonElement item : array) {
			names.add(item.getAsJsonObject().get(key).getAsString());
		}
		return names;
	}

	/**
	 * A JSON member with no braces, spliced into request bodies; it asks for the same
	 * $expand=Cells($select=Value) that the execute URLs carry, so values can read the cells.
	 */
	static final String CELLS = "\"restPath\":\"$expand=Cells($select=Value)\"";

	@Test
	void listAndDescribeCubes() throws Exception {
		// Without an instance in the path the route answers 400.
		assertEquals(400, client.get("/api/cubes").statusCode());
		JsonArray cubes = Client.json(client.get("/api/cubes/dev")).getAsJsonObject().getAsJsonArray("value");
		// List.equals compares in order, so the cubes must also come back in this order.
		assertEquals(List.of("Sales", "Plan"), names(cubes, "Name"));
		JsonObject sales = Client.json(client.get("/api/cubes/dev/Sales")).getAsJsonObject();
		assertEquals(List.of("Region", "Product", "Month", "Measure"), names(sales.getAsJsonArray("Dimensions"), "Name"));
		JsonObject hierarchies = Client.json(client.get("/api/cubes/dev/Sales/dimensions-hierarchies")).getAsJsonObject();
		// get(0) is Region, the first dimension in the order checked above.
		assertEquals(List.of("Region", "By Currency"),
				names(hierarchies.getAsJsonArray("Dimensions").get(0).getAsJsonObject().getAsJsonArray("Hierarchies"), "Name"));

		JsonArray views = Client.json(client.get("/api/cubes/dev/Sales/views")).getAsJsonArray();
		assertTrue(names(views, "Name").containsAll(List.of("Default", "Top Countries", "My Bikes")));
		// isPrivate must be true for My Bikes and false for every other view.
		for (JsonElement view : views) {
			assertEquals(view.getAsJsonObject().get("Name").getAsString().equals("My Bikes"), view.getAsJsonObject().get("isPrivate").getAsBoolean());
		}
		// A POST whose includePrivateViews is false leaves private views out of the list.
		JsonArray publicOnly = Client.json(client.post("/api/cubes/dev/Sales/views", "{\"includePrivateViews\":false}")).getAsJsonArray();
		assertFalse(names(publicOnly, "Name").contains("My Bikes"));
	}

	@Test
	void openAndRunAView() throws Exception {
		JsonObject view = Client.json(client.get("/api/cubes/dev/Sales/Default")).getAsJsonObject();
		assertEquals("Europe", view.getAsJsonArray("Rows").get(0).getAsJsonObject().getAsJsonObject("Subset").get("Name").getAsString());
		assertEquals("Road Bike", view.getAsJsonArray("Titles").get(0).getAsJsonObject().getAsJsonObject("Selected").get("Name").getAsString());
		// Q1 and Q2 for Germany and France, of Road Bike units: Germany Q1 = Jan 10 + Feb 12
		assertEquals(List.of(22.0, 0.0, 7.0, 0.0), values(client.get("/api/cubes/dev/Sales/Default/execute?$expand=Cells($select=Value)")));
		JsonObject cellset = Client.json(client.get("/api/cubes/dev/Sales/Top%20Countries/execute")).getAsJsonObject();
		// Takes the first member of the second tuple on axis 1.
		assertEquals("USA", cellset.getAsJsonArray("Axes").get(1).getAsJsonObject().getAsJsonArray("Tuples").get(1).getAsJsonObject()
				.getAsJsonArray("Members").get(0).getAsJsonObject().get("Name").getAsString());
		// The Value entries are read as strings through names and then parsed; Gson's getAsString
		// also returns a numeric primitive as text.
		assertEquals(List.of(10.0, 12.0, 30.0, 0.0), names(cellset.getAsJsonArray("Cells"), "Value").stream().map(Double::valueOf).toList());
	}

	@Test
	void canvasViewData() throws Exception {
		// Two measures on columns by two regions on rows, sliced at Road Bike and Jan. The four
		// values come back row by row: Germany 10 and 9, then Europe 17 and 16.
		String mdx = "SELECT {[Measure].[Units], [Measure].[Net Units]} ON COLUMNS, {[Region].[Germany], [Region].[Europe]} ON ROWS"
				+ " FROM [Sales] WHERE ([Product].[Road Bike], [Month].[Jan])";
		assertEquals(List.of(10.0, 9.0, 17.0, 16.0), values(client.post("/api/cubes/dev/Sales/canvas-view-data",
				"{\"viewType\":\"mdx\",\"mdx\":\"" + mdx + "\"," + CELLS + "}")));
		// A native body names a saved view, and its cells equal those from executing Default
		// directly.
		assertEquals(List.of(22.0, 0.0, 7.0, 0.0), values(client.post("/api/cubes/dev/Sales/canvas-view-data",
				"{\"viewType\":\"native\",\"view\":\"Default\"," + CELLS + "}")));
		// Jan and Feb of Bikes (Road Bike + Mountain Bike) for the Europe subset
		assertEquals(List.of(15.0, 12.0, 7.0, 0.0), values(client.post("/api/cubes/dev/Sales/canvas-view-data", definition(CELLS))));

		// Without CELLS the whole cellset comes back, including axis members with their
		// Attributes. The first row member's Code is DE.
		HttpResponse<String> native_ = client.post("/api/cubes/dev/Sales/canvas-view-data", "{\"viewType\":\"native\",\"view\":\"Default\"}");
		JsonObject member = Client.json(native_).getAsJsonObject().getAsJsonArray("Axes").get(1).getAsJsonObject()
				.getAsJsonArray("Tuples").get(0).getAsJsonObject().getAsJsonArray("Members").get(0).getAsJsonObject();
		assertEquals("DE", member.getAsJsonObject("Attributes").get("Code").getAsString());
	}

	/**
	 * Canvas definition used by several tests: Jan and Feb on columns, the Europe subset on rows,
	 * and Bikes and Units as titles. extra is spliced in after a comma as one more top-level
	 * member, while an empty extra adds no comma, so definition("") is the bare definition.
	 */
	static String definition(String extra) {
		return "{\"columns\":[{\"dimension\":\"Month\",\"hierarchy\":\"Month\",\"elements\":[\"Jan\",\"Feb\"]}],"
				+ "\"rows\":[{\"dimension\":\"Region\",\"hierarchy\":\"Region\",\"subset\":\"Europe\"}],"
				+ "\"titles\":[{\"dimension\":\"Product\",\"hierarchy\":\"Product\",\"elementSelected\":\"Bikes\"},"
				+ "{\"dimension\":\"Measure\",\"hierarchy\":\"Measure\",\"elementSelected\":\"Units\"}]" + (extra.isEmpty() ? "" : "," + extra) + "}";
	}

	@Test
	void canvasViewMdxAndVerification() throws Exception {
		// The MDX comes back as a JSON string, which getAsString unwraps. The checks match
		// fragments rather than the whole statement, and the MDX is passed as the failure message.
		String mdx = Client.json(client.post("/api/cubes/dev/Sales/canvas-view-mdx", definition(""))).getAsString();
		assertTrue(mdx.contains("{[Month].[Month].[Jan],[Month].[Month].[Feb]} on COLUMNS"), mdx);
		assertTrue(mdx.contains("{TM1SubsetToSet([Region].[Region], \"Europe\")} on ROWS"), mdx);
		assertTrue(mdx.contains("[Product].[Product].[Bikes],[Measure].[Measure].[Units]"), mdx);
		// a subset without its hierarchy is read from the dimension's own
		mdx = Client.json(client.post("/api/cubes/dev/Sales/canvas-view-mdx", definition("").replace("\"hierarchy\":\"Region\",", ""))).getAsString();
		assertTrue(mdx.contains("{TM1SubsetToSet([Region].[Region], \"Europe\")} on ROWS"), mdx);

		// Verification fills in what the body left out: the rows entry gets the Europe subset's
		// alias, Code, and the column entry a hierarchy named after its dimension.
		JsonObject checked = Client.json(client.post("/api/cubes/dev/Sales/canvas-view-verification",
				"{\"columns\":[{\"dimension\":\"Month\",\"elements\":[\"Jan\"]}],\"rows\":[{\"dimension\":\"Region\",\"subset\":\"Europe\"}]}")).getAsJsonObject();
		assertEquals("Code", checked.getAsJsonArray("rows").get(0).getAsJsonObject().get("alias").getAsString());
		assertEquals("Month", checked.getAsJsonArray("columns").get(0).getAsJsonObject().get("hierarchy").getAsString());

		// An unknown subset in titles answers 404, and so does an unknown element; each body names
		// the missing item.
		HttpResponse<String> missingSubset = client.post("/api/cubes/dev/Sales/canvas-view-verification",
				"{\"columns\":[{\"dimension\":\"Month\",\"elements\":[\"Jan\"]}],\"titles\":[{\"dimension\":\"Product\",\"subset\":\"Nope\"}]}");
		assertEquals(404, missingSubset.statusCode());
		assertTrue(missingSubset.body().contains("Nope"));
		HttpResponse<String> missingElement = client.post("/api/cubes/dev/Sales/canvas-view-verification",
				"{\"columns\":[{\"dimension\":\"Month\",\"elements\":[\"Jan\"]}],\"titles\":[{\"dimension\":\"Product\",\"elements\":[\"Unicycle\"]}]}");
		assertEquals(404, missingElement.statusCode());
		assertTrue(missingElement.body().contains("Unicycle"));
	}

	@Test
	void convertViews() throws Exception {
		JsonObject fromNative = Client.json(client.post("/api/cubes/dev/Sales/convert-view",
				"{\"sourceView\":\"native\",\"targetView\":\"canvas\",\"view\":\"Default\"}")).getAsJsonObject();
		// Converting native Default to canvas puts the Quarters subset on columns. The second
		// title carries both an MDX set of Units and Returns and Units as the selected element.
		assertEquals("Quarters", fromNative.getAsJsonArray("columns").get(0).getAsJsonObject().get("subset").getAsString());
		JsonObject measure = fromNative.getAsJsonArray("titles").get(1).getAsJsonObject();
		assertEquals("{[Measure].[Measure].[Units],[Measure].[Measure].[Returns]}", measure.get("mdx").getAsString());
		assertEquals("Units", measure.get("elementSelected").getAsString());

		JsonObject fromMdx = Client.json(client.post("/api/cubes/dev/Sales/convert-view",
				"{\"sourceView\":\"mdx\",\"targetView\":\"canvas\",\"view\":\"Top Countries\"}")).getAsJsonObject();
		// From an MDX view, the titles come back as Product then Measure, and the rows come back
		// as an explicit member set.
		assertEquals(List.of("Product", "Measure"), names(fromMdx.getAsJsonArray("titles"), "dimension"));
		assertEquals("{[Region].[Region].[Germany],[Region].[Region].[USA]}",
				fromMdx.getAsJsonArray("rows").get(0).getAsJsonObject().get("mdx").getAsString());
	}

	@Test
	void saveAndReadBackViews() throws Exception {
		// Each save answers 201. The shared view lands in sales/shared.json, and the private one
		// under an admin folder as sales/admin/mine.json; the file names are lower-cased.
		assertEquals(201, client.post("/api/cubes/dev/Sales/Shared/save", definition("")).statusCode());
		assertEquals(201, client.post("/api/cubes/dev/Sales/Mine/save", definition("\"isPrivate\":true")).statusCode());
		assertTrue(TestServer.file("WEB-INF/config/views/sales/shared.json").exists());
		assertTrue(TestServer.file("WEB-INF/config/views/sales/admin/mine.json").exists());
		JsonObject shared = Client.json(client.get("/api/cubes/dev/Sales/Shared/canvas-view-definition")).getAsJsonObject();
		assertEquals("Europe", shared.getAsJsonArray("rows").get(0).getAsJsonObject().get("subset").getAsString());
		JsonObject mine = Client.json(client.get("/api/cubes/dev/Sales/Mine/canvas-private-view-definition")).getAsJsonObject();
		assertTrue(mine.get("isPrivate").getAsBoolean());
		// A private view is read only through canvas-private-view-definition; the public
		// definition route answers 404 for it.
		assertEquals(404, client.get("/api/cubes/dev/Sales/Mine/canvas-view-definition").statusCode());
		// With includeCanvasViews set, the list also holds the canvas views saved above.
		assertTrue(names(Client.json(client.post("/api/cubes/dev/Sales/views", "{\"includeCanvasViews\":true}")).getAsJsonArray(), "Name")
				.containsAll(List.of("Shared", "Mine")));

		// A new Client has its own CookieManager, so jane's session is kept apart from the
		// admin's.
		Client jane = new Client();
		TestServer.login(jane, "dev", "jane", "secret");
		jane.get("/api/users/dev");
		// jane's save of a view answers 400, where the admin's saves above answered 201.
		assertEquals(400, jane.post("/api/cubes/dev/Sales/Theirs/save", definition("")).statusCode());

		// Saved only as an MDX view, with columns given as an MDX set. Its cells match
		// definition's canvas data, 15, 12, 7 and 0.
		String asMdx = "{\"saveAsMdxView\":true,\"saveAsCanvasView\":false,"
				+ "\"columns\":[{\"dimension\":\"Month\",\"hierarchy\":\"Month\",\"mdx\":\"{[Month].[Month].[Jan],[Month].[Month].[Feb]}\"}],"
				+ "\"rows\":[{\"dimension\":\"Region\",\"hierarchy\":\"Region\",\"subset\":\"Europe\"}],"
				+ "\"titles\":[{\"dimension\":\"Product\",\"hierarchy\":\"Product\",\"elementSelected\":\"Bikes\"},"
				+ "{\"dimension\":\"Measure\",\"hierarchy\":\"Measure\",\"elementSelected\":\"Units\"}]}";
		assertEquals(201, client.post("/api/cubes/dev/Sales/AsMdx/save", asMdx).statusCode());
		assertEquals(List.of(15.0, 12.0, 7.0, 0.0), values(client.get("/api/cubes/dev/Sales/AsMdx/execute?$expand=Cells($select=Value)")));
		JsonObject back = Client.json(client.post("/api/cubes/dev/Sales/convert-view",
				"{\"sourceView\":\"mdx\",\"targetView\":\"canvas\",\"view\":\"AsMdx\"}")).getAsJsonObject();
		// Converting the MDX view back to canvas recovers the Europe subset on rows and Bikes as
		// the first title.
		assertEquals("Europe", back.getAsJsonArray("rows").get(0).getAsJsonObject().get("subset").getAsString());
		assertEquals("Bikes", back.getAsJsonArray("titles").get(0).getAsJsonObject().get("elementSelected").getAsString());
		// columns alone
		String columnsOnly = "{\"saveAsMdxView\":true,\"saveAsCanvasView\":false,"
				+ "\"columns\":[{\"dimension\":\"Month\",\"hierarchy\":\"Month\",\"mdx\":\"{[Month].[Month].[Jan],[Month].[Month].[Feb]}\"}]}";
		assertEquals(201, client.post("/api/cubes/dev/Sales/Months/save", columnsOnly).statusCode());
		// A view with only columns gives two cells, one each for Jan and Feb.
		assertEquals(2, values(client.get("/api/cubes/dev/Sales/Months/execute?$expand=Cells($select=Value)")).size());

		String asNative = "{\"saveAsCanvasView\":false,\"suppressEmptyRows\":true,"
				+ "\"columns\":[{\"dimension\":\"Month\",\"hierarchy\":\"Month\",\"subset\":\"Quarters\"}],"
				+ "\"rows\":[{\"dimension\":\"Region\",\"subset\":\"Countries\"}],"
				+ "\"titles\":[{\"dimension\":\"Product\",\"subset\":\"Bikes\",\"elementSelected\":\"Mountain Bike\"}]}";
		assertEquals(201, client.post("/api/cubes/dev/Sales/AsNative/save", asNative).statusCode());
		// Saving under a name that already exists still answers 201.
		assertEquals(201, client.post("/api/cubes/dev/Sales/AsNative/save", asNative).statusCode());
		// Mountain Bike units: Germany Jan 5, USA Apr 25; empty rows suppressed
		assertEquals(List.of(5.0, 0.0, 0.0, 25.0), values(client.get("/api/cubes/dev/Sales/AsNative/execute?$expand=Cells($select=Value)")));
	}

	@Test
	void missingCubeOrViewAnswersTheServers404() throws Exception {
		// An unknown cube or view answers 404 with its name in the body. For execute on a missing
		// view, the test only requires that the answer is not 200.
		HttpResponse<String> cube = client.get("/api/cubes/dev/Bicycles/views");
		assertEquals(404, cube.statusCode());
		assertTrue(cube.body().contains("Bicycles"));
		HttpResponse<String> view = client.get("/api/cubes/dev/Sales/Nowhere");
		assertEquals(404, view.statusCode());
		assertTrue(view.body().contains("Nowhere"));
		assertFalse(client.get("/api/cubes/dev/Sales/Nowhere/execute").statusCode() == 200);
	}
}
