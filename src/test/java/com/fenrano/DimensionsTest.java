/*
 * Checks the /api/dimensions, /api/dbra, /api/menus and /api/applications routes through one admin
 * Client opened on instances dev and legacy. Covered are dimension listing and filtering, element
 * reads by REST, filter, subset, MDX and batched body, drill MDX building, subset create, update
 * and delete, attribute writes, and the menu and application trees. array asserts status 200
 * before parsing, so a failing route shows its body as the message. Two tests change server data
 * and read it back: subsetsCreateUpdateAndDelete and attributesAreWrittenAndReadBack.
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

/** Dimensions, elements, subsets, attributes, server menus and applications against the stand-in. */
class DimensionsTest {

	/**
	 * Set once in start and shared by every test, so its session carries across tests.
	 */
	static Client client;

	@BeforeAll
	static void start() throws Exception {
		// legacy is included because elementsThroughEachBranch also posts an MDX set to that
		// instance.
		client = TestServer.admin("dev", "legacy");
	}

	/**
	 * Reads Name from each object in order; an object without Name makes getAsString throw
	 * NullPointerException.
	 */
	static List<String> names(JsonArray array) {
		List<String> names = new ArrayList<>();
		for (JsonElement item : array) {
			names.add(item.getAsJsonObject().get("Name").getAsString());
		}
		return names;
	}

	/**
	 * Fails with the body as the message unless the status is 200, then requires a JSON array.
	 */
	static JsonArray array(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		return Client.json(response).getAsJsonArray();
	}

	@Test
	void listDimensionsHierarchiesAndAttributes() throws Exception {
		// Without an instance in the path the route answers 400.
		assertEquals(400, client.get("/api/dimensions").statusCode());
		List<String> all = names(array(client.post("/api/dimensions/dev/list", "{}")));
		// Passing all.toString() as the message lists the returned names if containsAll fails. The
		// control dimensions here start with a closing brace.
		assertTrue(all.containsAll(List.of("Region", "Product", "Month", "}Clients", "}ElementAttributes_Region")), all.toString());
		List<String> plain = names(array(client.post("/api/dimensions/dev/list", "{\"excludeControlDimensions\":true}")));
		assertFalse(plain.contains("}Clients"));
		// Filter RE matches Region and Measure, so the match ignores case and may fall inside a
		// name, as in Measure.
		assertEquals(List.of("Region", "Measure"),
				names(array(client.post("/api/dimensions/dev/list", "{\"dimensionFilter\":\"RE\",\"excludeControlDimensions\":true}"))));

		assertEquals(List.of("Region", "By Currency"), names(array(client.get("/api/dimensions/dev/Region/hierarchies"))));
		JsonArray attributes = array(client.get("/api/dimensions/dev/Region/attributes"));
		assertEquals(List.of("Code", "Manager", "Currency"), names(attributes));
		// The first attribute, Code, has type Alias. The By Currency hierarchy also reports three
		// attributes.
		assertEquals("Alias", attributes.get(0).getAsJsonObject().get("Type").getAsString());
		assertEquals(3, array(client.get("/api/dimensions/dev/Region/By%20Currency/attributes")).size());
	}

	@Test
	void elementsThroughEachBranch() throws Exception {
		// REST: all elements with their parents
		JsonArray region = array(client.get("/api/dimensions/dev/Region"));
		// Germany is at index 2 in this order, and Europe is its first parent.
		assertEquals(List.of("World", "Europe", "Germany", "France", "America", "USA", "Canada"), names(region));
		assertEquals("Europe", region.get(2).getAsJsonObject().getAsJsonArray("Parents").get(0).getAsJsonObject().get("Name").getAsString());
		// With elements-only, the Quarters subset gives just Q1 and Q2.
		assertEquals(List.of("Q1", "Q2"), names(array(client.get("/api/dimensions/dev/Month?subset=Quarters&elements-only=true"))));
		// MDX on the attribute cube: a filter on the name and the alias, with the alias values
		JsonArray filtered = array(client.get("/api/dimensions/dev/Region?filter=an&attributes=Code"));
		// Filter an matches the names Germany, France and Canada. Canada, at index 2, carries its
		// Code alias value CA.
		assertEquals(List.of("Germany", "France", "Canada"), names(filtered));
		assertEquals("CA", filtered.get(2).getAsJsonObject().getAsJsonObject("Attributes").get("Code").getAsString());
		// Filter DE matches only Germany, whose Code is DE, so the filter also checks alias
		// values.
		assertEquals(List.of("Germany"), names(array(client.get("/api/dimensions/dev/Region?filter=DE&attributes=Code"))));
		// a subset and its alias
		JsonArray europe = array(client.get("/api/dimensions/dev/Region/Europe"));
		assertEquals(List.of("Germany", "France"), names(europe));
		// A subset read returns each element with its alias value; Germany's Code is DE.
		assertEquals("DE", europe.get(0).getAsJsonObject().getAsJsonObject("Attributes").get("Code").getAsString());
		// an MDX set: ExecuteMDXSetExpression from 11.1, ExecuteMDX on a cube of the dimension before
		String mdx = "{\"instance\":\"%s\",\"dimension\":\"Month\",\"mdx\":\"{[Month].[Q1].Children}\"}";
		// The same request through dev and legacy must give the same three children of Q1.
		assertEquals(List.of("Jan", "Feb", "Mar"), names(array(client.post("/api/dimensions/dev/Month/mdx", String.format(mdx, "dev")))));
		assertEquals(List.of("Jan", "Feb", "Mar"), names(array(client.post("/api/dimensions/legacy/Month/mdx", String.format(mdx, "legacy")))));

		// One POST takes an array of requests and answers an object keyed by each id. Here a holds
		// the 6 elements of the Months subset, and b holds EUR Countries in the By Currency
		// hierarchy.
		JsonObject byBody = Client.json(client.post("/api/dimensions", "[{\"id\":\"a\",\"instance\":\"dev\",\"dimension\":\"Month\",\"subset\":\"Months\"},"
				+ "{\"id\":\"b\",\"instance\":\"dev\",\"dimension\":\"Region\",\"hierarchy\":\"By Currency\",\"element\":\"EUR Countries\"}]")).getAsJsonObject();
		assertEquals(6, byBody.getAsJsonArray("a").size());
		assertEquals("[Region].[By Currency].[EUR Countries]", byBody.getAsJsonArray("b").get(0).getAsJsonObject().get("UniqueName").getAsString());

		// An unknown dimension answers 404.
		assertEquals(404, client.get("/api/dimensions/dev/Planet").statusCode());
	}

	@Test
	void drillMdx() throws Exception {
		// Drilling into Europe wraps the set in DRILLDOWNMEMBER with Europe's unique name as the
		// drilled member.
		assertEquals("{DRILLDOWNMEMBER({[Region].[World]},{[Region].[Region].[Europe]})}", Client.json(client.post("/api/dimensions/dev/drill-mdx",
				"{\"dimension\":\"Region\",\"mdx\":\"{[Region].[World]}\",\"drillAction\":\"DRILLDOWNMEMBER\",\"uniqueName\":\"[Region].[Region].[Europe]\"}")).getAsString());
		String expanded = Client.json(client.post("/api/dimensions/dev/drill-mdx", "{\"dimension\":\"Region\","
				+ "\"mdx\":\"{DRILLDOWNMEMBER({[Region].[World]},{[Region].[Region].[Europe]})}\",\"drillAction\":\"DRILLDOWNMEMBER\","
				+ "\"uniqueName\":\"[Region].[Region].[America]\"}")).getAsString();
		// A second drill of the same kind adds America to the existing member list instead of
		// nesting another DRILLDOWNMEMBER.
		assertEquals("{DRILLDOWNMEMBER({[Region].[World]},{[Region].[Region].[Europe],[Region].[Region].[America]})}", expanded);
		// Any double quote in the MDX is escaped before it goes inside the JSON string.
		String set = "{\"instance\":\"dev\",\"dimension\":\"Region\",\"mdx\":\"" + expanded.replace("\"", "\\\"") + "\"}";
		// subList(0, 1) checks only that World comes first in the drilled set.
		assertEquals(List.of("World"), names(array(client.post("/api/dimensions/dev/Region/mdx", set))).subList(0, 1));
		// collapsing the member drilled last, under an earlier collapse
		String drilled = "{DRILLDOWNMEMBER({DRILLUPMEMBER({[Region].[World]},{[Region].[Region].[America]})},{[Region].[Region].[Europe]})}";
		// replace changes only the outer DRILLDOWNMEMBER, since drilled holds just one
		// "{DRILLDOWNMEMBER". The expected answer is therefore DRILLUPMEMBER around the earlier
		// DRILLUPMEMBER, with Europe as the member.
		assertEquals(drilled.replace("{DRILLDOWNMEMBER", "{DRILLUPMEMBER"), Client.json(client.post("/api/dimensions/dev/drill-mdx", "{\"dimension\":\"Region\","
				+ "\"mdx\":\"" + drilled + "\",\"drillAction\":\"DRILLUPMEMBER\",\"uniqueName\":\"[Region].[Region].[Europe]\"}")).getAsString());
	}

	@Test
	void subsetsCreateUpdateAndDelete() throws Exception {
		JsonArray subsets = array(client.post("/api/dimensions/dev/Month/subsets", "{\"instance\":\"dev\",\"dimension\":\"Month\"}"));
		// Months, at index 1, reports 6 elements in its odata count.
		assertEquals(List.of("Quarters", "Months"), names(subsets));
		assertEquals(6, subsets.get(1).getAsJsonObject().get("Elements@odata.count").getAsInt());
		assertEquals("Code", Client.json(client.get("/api/dimensions/dev/Region/Europe/alias")).getAsString());
		// A subset with no alias answers an empty JSON string.
		assertEquals("", Client.json(client.get("/api/dimensions/dev/Region/By%20Currency/Euro%20Zone/alias")).getAsString());

		String subset = "{\"instance\":\"dev\",\"dimension\":\"Region\",\"name\":\"Picked\",";
		// Creating Picked answers 201. Its entries may be element names or Code alias values, so
		// DE and USA give Germany and USA.
		assertEquals(201, client.post("/api/dimensions/dev/Region/subset", subset + "\"alias\":\"Code\",\"elementsOrAliases\":[\"DE\",\"USA\"]}").statusCode());
		assertEquals(List.of("Germany", "USA"), names(array(client.get("/api/dimensions/dev/Region/Picked"))));
		// Saving an existing Picked answers 204 and replaces its elements. An mdx value makes the
		// subset the set's members, and MDX with an unknown member answers 400.
		assertEquals(204, client.post("/api/dimensions/dev/Region/subset", subset + "\"elementsOrAliases\":[\"France\"]}").statusCode());
		assertEquals(List.of("France"), names(array(client.get("/api/dimensions/dev/Region/Picked"))));
		assertEquals(204, client.post("/api/dimensions/dev/Region/subset", subset + "\"mdx\":\"{[Region].[America].Children}\"}").statusCode());
		assertEquals(List.of("USA", "Canada"), names(array(client.get("/api/dimensions/dev/Region/Picked"))));
		assertEquals(400, client.post("/api/dimensions/dev/Region/subset", subset + "\"mdx\":\"{[Region].[Atlantis]}\"}").statusCode());

		String delete = "{\"instance\":\"dev\",\"dimension\":\"Region\",\"subset\":\"Picked\"}";
		// Delete answers 204. After it, reading the subset answers 404, and a second delete also
		// answers 404.
		assertEquals(204, client.post("/api/dimensions/subset-delete", delete).statusCode());
		assertEquals(404, client.get("/api/dimensions/dev/Region/Picked").statusCode());
		assertEquals(404, client.post("/api/dimensions/subset-delete", delete).statusCode());
	}

	@Test
	void attributesAreWrittenAndReadBack() throws Exception {
		// /api/dbra with no path answers 400, and so does a POST to a full attribute path with an
		// empty body.
		assertEquals(400, client.get("/api/dbra").statusCode());
		assertEquals(400, client.post("/api/dbra/dev/Product/Helmet/Description", "{}").statusCode());
		JsonObject before = Client.json(client.get("/api/dbra/dev/Product/Helmet/Description")).getAsJsonObject();
		assertEquals("Safety helmet", before.get("Value").getAsString());
		// A write takes instance, dimension, element, attribute and value from the body and
		// answers 204. The read-back and the filter full on Description both show the new text.
		assertEquals(204, client.post("/api/dbra", "{\"instance\":\"dev\",\"dimension\":\"Product\",\"element\":\"Helmet\","
				+ "\"attribute\":\"Description\",\"value\":\"Full face helmet\"}").statusCode());
		assertEquals("Full face helmet", Client.json(client.get("/api/dbra/dev/Product/Helmet/Description")).getAsJsonObject().get("Value").getAsString());
		JsonArray products = array(client.get("/api/dimensions/dev/Product?attributes=Description&filter=full"));
		assertEquals(List.of("Helmet"), names(products));
	}

	@Test
	void serverMenusAndApplications() throws Exception {
		JsonObject menus = Client.json(client.get("/api/menus/dev")).getAsJsonObject();
		// Menus come back as an object keyed by names such as home and reports.sales-report, each
		// with its own fields.
		assertEquals("html/home.html", menus.getAsJsonObject("home").get("templateUrl").getAsString());
		assertEquals("/reports/sales", menus.getAsJsonObject("reports.sales-report").get("url").getAsString());

		JsonArray applications = array(client.get("/api/applications/dev"));
		// In the first application, the first item is a folder holding a view, a cube and a link,
		// in that order.
		JsonObject finance = applications.get(0).getAsJsonObject().getAsJsonArray("Contents").get(0).getAsJsonObject();
		assertEquals("folder", finance.get("type").getAsString());
		assertEquals(List.of("view", "cube", "link"), finance.getAsJsonArray("Contents").asList().stream()
				.map(e -> e.getAsJsonObject().get("type").getAsString()).toList());

		// output=abntreedata answers nodes with children, label and data. Three levels down is the
		// Sales by Quarter view, with Sales as its cube parameter.
		JsonObject tree = Client.json(client.get("/api/applications/dev?output=abntreedata")).getAsJsonObject();
		JsonObject view = tree.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject()
				.getAsJsonArray("children").get(0).getAsJsonObject();
		assertEquals("Sales by Quarter", view.get("label").getAsString());
		assertEquals("Sales", view.getAsJsonObject("data").getAsJsonObject("parameters").get("cube").getAsString());
	}
}
