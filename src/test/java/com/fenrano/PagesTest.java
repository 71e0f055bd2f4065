/*
 * Tests the admin console's file editor and its page generator, as an admin client that is also
 * logged into dev. Requests come from page(), and the tests read the generated HTML and controller
 * scripts back from the web app folder. Each generated page is registered as a state and a menu
 * item, so page names must differ between tests, because a repeated state is refused.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin console's editor and its page generator, which writes pages from a view of the stand-in. */
class PagesTest {

	static Client admin;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		admin = AdminConsoleTest.admin();
		// The generator reads view elements from dev, so the admin client needs a dev session as
		// well.
		TestServer.login(admin, "dev", "admin", "apple");
	}

	/** A page request for the Sales cube's Default view: the page's state, menu item and view axes. */
	static String page(String name, String type, String axes) {
		// The page key lowercases the name and turns spaces into hyphens. For example, "Sales
		// Units" becomes "sales-units", which serves as the state name, the template path and the
		// menu data.
		String page = name.toLowerCase().replace(" ", "-");
		// Every request sets useDBRRows; one test removes it to cover a request without the flag.
		return "{\"instance\":\"dev\",\"pageName\":\"" + name + "\",\"pageType\":\"" + type + "\",\"useDBRRows\":true,"
				+ "\"state\":{\"states\":{\"" + page + "\":{\"url\":\"/" + page + "\",\"templateUrl\":\"html/" + page + ".html\"}}},"
				+ "\"menuItem\":{\"label\":\"" + name + "\",\"icon_class\":\"fa fa-table\",\"data\":{\"page\":\"" + page + "\"}},"
				+ "\"view\":{\"cube\":\"Sales\",\"name\":\"Default\"," + axes + "}}";
	}

	@Test
	void editorListsReadsAndSaves() throws Exception {
		JsonArray files = Client.json(admin.get("/api/admin/editor/list")).getAsJsonArray();
		assertTrue(files.toString().contains("\"html/home.html\""), files.toString());
		assertTrue(files.toString().contains("\"js/controllers/home.js\""), files.toString());
		JsonObject home = Client.json(admin.get("/api/admin/editor?name=html/home.html")).getAsJsonObject();
		assertTrue(home.get("content").getAsString().contains("<h1>Home</h1>"));
		home.addProperty("content", "<h1>Welcome</h1>");
		assertEquals(200, admin.post("/api/admin/editor", home.toString()).statusCode());
		assertEquals("<h1>Welcome</h1>", Client.json(admin.get("/api/admin/editor?name=html/home.html")).getAsJsonObject().get("content").getAsString());
		// only files that are there are read or written
		assertEquals(400, admin.get("/api/admin/editor?name=html/new.html").statusCode());
		assertEquals(400, admin.post("/api/admin/editor", "{\"name\":\"html/new.html\",\"content\":\"x\"}").statusCode());
	}

	@Test
	void pagesFromAView() throws Exception {
		// The titles fix Product and Measure by index, the column takes Month's Quarters subset,
		// and the row fixes Region by index.
		String axes = "\"titles\":[{\"dimension\":\"Product\",\"index\":0},{\"dimension\":\"Measure\",\"index\":1}],"
				+ "\"columns\":[{\"dimension\":\"Month\",\"subset\":\"Quarters\"}],\"rows\":[{\"dimension\":\"Region\",\"index\":0}]";
		assertEquals(200, admin.post("/api/admin/view/dev", page("Sales Units", "simple", axes)).statusCode());
		String html = TestServer.read("html/sales-units.html");
		// The element reference follows the cube's order: the row key, the Product selection, the
		// column key, then the Measure selection.
		assertTrue(html.contains("data-elements=\"{{row.key}},{{selections['Product']}},{{column.key}},{{selections['Measure']}}\""), html);
		assertTrue(html.contains("<th>Q1</th><th>Q2</th>"), html);
		assertTrue(html.contains("<tr><th>DE</th></tr>"), html);
		// The controller file name keeps the space in the page name, while the window.pages key
		// drops it.
		String script = TestServer.read("js/controllers/Sales Units.js");
		assertTrue(script.contains("window.pages['SalesUnits']"), script);
		// the elements go into a JavaScript string, so their quotes are escaped
		assertTrue(script.contains("elements: '{{row.key}},{{selections[\\'Product\\']}},{{column.key}},{{selections[\\'Measure\\']}}' };"), script);
		// a simple page from the page generator, which gives the template no elements
		assertEquals(200, admin.post("/api/admin/pages/create", page("Sales Grid", "simple", axes)).statusCode());

		assertEquals(200, admin.post("/api/admin/pages/create", page("Sales Form", "active-form", axes)).statusCode());
		html = TestServer.read("html/sales-form.html");
		// For an active form, the row comes from rowData, the titles from page.titles, and the
		// column position holds a fixed Q2 instead of a column reference.
		assertTrue(html.contains("data-elements=\"{{rowData['Region'].key}},{{page.titles['Product']}},Q2,{{page.titles['Measure']}}\""), html);
		assertTrue(TestServer.read("js/controllers/Sales Form.js").contains("window.pages['SalesForm']"));
		// Creating the page also adds it to the user's menu and states, under the key sales-form.
		assertTrue(admin.get("/api/app/menus-user").body().contains("\"page\":\"sales-form\""));
		assertEquals("html/sales-form.html", Client.json(admin.get("/api/app/states-user")).getAsJsonObject()
				.getAsJsonObject("sales-form").get("templateUrl").getAsString());

		assertTrue(admin.post("/api/admin/pages/create", page("Sales Form", "active-form", axes)).body().contains("The state already exists: sales-form"));
		// Replacing Default names a view that dev does not have. Reading its Product elements
		// fails, and the server answers 400.
		HttpResponse<String> missing = admin.post("/api/admin/view/dev", page("Nowhere", "simple", axes).replace("Default", "Nowhere"));
		assertEquals(400, missing.statusCode());
		assertTrue(missing.body().contains("Unable to retrieve the elements of the view for dimension Product"), missing.body());
	}

	@Test
	void activeFormsWithoutDbrFlagOrColumnElementsAndPagesWithoutMenu() throws Exception {
		// The %s is filled with the Month subset for each request below.
		String axes = "\"titles\":[{\"dimension\":\"Product\",\"index\":0},{\"dimension\":\"Measure\",\"index\":1}],"
				+ "\"columns\":[{\"dimension\":\"Month\",\"subset\":\"%s\"}],\"rows\":[{\"dimension\":\"Region\",\"index\":0}]";
		JsonObject noFlag = JsonParser.parseString(page("Plain Form", "active-form", String.format(axes, "Quarters"))).getAsJsonObject();
		noFlag.remove("useDBRRows");
		assertEquals(200, admin.post("/api/admin/pages/create", noFlag.toString()).statusCode());

		// Creates an empty Month subset, answered 201. A page can still be generated when its
		// column axis has no elements.
		assertEquals(201, admin.post("/api/dimensions/dev/Month/subset", "{\"instance\":\"dev\",\"dimension\":\"Month\",\"name\":\"Nothing\",\"elementsOrAliases\":[]}").statusCode());
		assertEquals(200, admin.post("/api/admin/pages/create", page("Empty Form", "active-form", String.format(axes, "Nothing"))).statusCode());
		assertTrue(TestServer.file("html/empty-form.html").exists());

		JsonObject noMenu = JsonParser.parseString(page("Lost Page", "simple", String.format(axes, "Quarters"))).getAsJsonObject();
		noMenu.remove("menuItem");
		// Without a menu item the create fails, and no state is registered for the page.
		assertTrue(admin.post("/api/admin/pages/create", noMenu.toString()).body().contains("Unable to build the menu"));
		assertFalse(admin.get("/api/app/states-user").body().contains("lost-page"));
	}
}
