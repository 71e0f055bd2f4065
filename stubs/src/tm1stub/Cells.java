/*
 * Part of the STAND-IN for the TM1 server (see Tm1StubServer): the cellsets that ExecuteMDX and a
 * view's tm1.Execute answer with, their axes, tuples, members and cells, and the sets that
 * ExecuteMDXSetExpression answers with. Cells are in row-major order, the columns varying fastest.
 */
package tm1stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tm1stub.Model.Cube;
import tm1stub.Model.Elem;
import tm1stub.OData.Node;

final class Cells {

	private Cells() {
	}

	/** Keeps the result as a cellset and renders it as the request's $expand asks. */
	static JsonObject answer(Model model, Mdx.Result result, Tm1StubServer.Req req) {
		Cellset cellset = new Cellset(model, result);
		model.cellsets.put(cellset.id, cellset);
		return OData.render(cellset, OData.Query.parse(req.query));
	}

	static String format(JsonPrimitive value) {
		if (value.isNumber()) {
			return new BigDecimal(value.getAsString()).stripTrailingZeros().toPlainString();
		}
		return value.getAsString();
	}

	/** The result of a query, kept under its ID until it is deleted. */
	static final class Cellset extends Node {
		final String id = UUID.randomUUID().toString().replace("-", "");
		final Mdx.Result result;
		final List<Node> axes = new ArrayList<>();
		final List<Node> cells = new ArrayList<>();

		Cellset(Model model, Mdx.Result result) {
			this.result = result;
			for (int a = 0; a < result.axes.size(); a++) {
				axes.add(new Axis(a, result.axes.get(a)));
			}
			if (!result.slicer.isEmpty()) {
				List<List<Elem>> slicer = new ArrayList<>();
				slicer.add(result.slicer);
				axes.add(new Axis(result.axes.size(), slicer));
			}
			int ordinal = 0;
			for (List<Elem> members : Mdx.cells(result.axes, result.slicer)) {
				cells.add(new Cell(model, result.cube, members, ordinal++));
			}
		}

		@Override
		String key() {
			return id;
		}

		@Override
		JsonObject props() {
			return OData.object("ID", id);
		}

		@Override
		Object nav(String name) {
			switch (OData.norm(name)) {
			case "axes":
				return axes;
			case "cells":
				return cells;
			case "cube":
				return result.cube;
			default:
				return null;
			}
		}

		@Override
		void delete(Tm1StubServer.Req req) {
			Model.current.cellsets.remove(id);
		}
	}

	/** An axis of a cellset, or the set ExecuteMDXSetExpression answers with. */
	static final class Axis extends Node {
		final int ordinal;
		final List<List<Elem>> tuples;

		Axis(int ordinal, List<List<Elem>> tuples) {
			this.ordinal = ordinal;
			this.tuples = tuples;
		}

		@Override
		JsonObject props() {
			return OData.object("Ordinal", ordinal, "Cardinality", tuples.size());
		}

		@Override
		Object nav(String name) {
			switch (OData.norm(name)) {
			case "hierarchies":
				List<Node> hiers = new ArrayList<>();
				if (!tuples.isEmpty()) {
					for (Elem member : tuples.get(0)) {
						hiers.add(member.hier);
					}
				}
				return hiers;
			case "tuples":
				List<Node> list = new ArrayList<>();
				for (int i = 0; i < tuples.size(); i++) {
					list.add(new Tuple(i, tuples.get(i)));
				}
				return list;
			default:
				return null;
			}
		}
	}

	static final class Tuple extends Node {
		final int ordinal;
		final List<Elem> members;

		Tuple(int ordinal, List<Elem> members) {
			this.ordinal = ordinal;
			this.members = members;
		}

		@Override
		JsonObject props() {
			return OData.object("Ordinal", ordinal);
		}

		@Override
		Object nav(String name) {
			if (!OData.same(name, "Members")) {
				return null;
			}
			List<Node> list = new ArrayList<>();
			for (Elem member : members) {
				list.add(new Member(member));
			}
			return list;
		}
	}

	/** An element seen as a member: with its weight, level, parent and element. */
	static final class Member extends Node {
		final Elem elem;

		Member(Elem elem) {
			this.elem = elem;
		}

		@Override
		JsonObject props() {
			return OData.object("Name", elem.name, "UniqueName", elem.uniqueName(), "Type", "Regular", "Ordinal", elem.index - 1,
					"IsPlaceholder", false, "Weight", elem.weight(), "Attributes", elem.hier.dim.attributesOf(elem.name));
		}

		@Override
		Object nav(String name) {
			switch (OData.norm(name)) {
			case "element":
				return elem;
			case "parent":
				return elem.parents.isEmpty() ? null : new Member(elem.parents.get(0));
			case "level":
				return new OData.Plain(OData.object("Number", elem.level(), "Name", "Level" + elem.level()));
			case "hierarchy":
				return elem.hier;
			case "children":
				List<Node> children = new ArrayList<>();
				for (Elem child : elem.children) {
					children.add(new Member(child));
				}
				return children;
			default:
				return null;
			}
		}
	}

	/** A cell: its value and what may be done with it. */
	static final class Cell extends Node {
		final Cube cube;
		final List<Elem> members;
		final int ordinal;
		final JsonPrimitive value;
		final int updateable;

		Cell(Model model, Cube cube, List<Elem> members, int ordinal) {
			this.cube = cube;
			this.members = members;
			this.ordinal = ordinal;
			this.value = cube.value(members, model.sandbox);
			this.updateable = cube.updateable(members, model.sandbox);
		}

		@Override
		String key() {
			return String.valueOf(ordinal);
		}

		@Override
		JsonObject props() {
			List<Elem> tuple = cube.coordinates(members);
			boolean consolidated = tuple.stream().anyMatch(Elem::isConsolidated);
			// The picklist is looked up by the name of the last coordinate only, not by the whole
			// cell.
			List<String> picklist = cube.picklists.get(OData.norm(tuple.get(tuple.size() - 1).name));
			JsonArray picklistValues = null;
			if (picklist != null) {
				picklistValues = new JsonArray();
				for (String value : picklist) {
					picklistValues.add(value);
				}
			}
			return OData.object("Ordinal", ordinal, "Status", Mdx.isEmpty(value) ? "Null" : "Data", "Value", value,
					"FormatString", "", "FormattedValue", format(value), "Updateable", updateable, "RuleDerived", false,
					"Annotated", !CellDetail.on(cube, members).isEmpty(), "Consolidated", consolidated, "Language", 1033,
					"HasPicklist", picklist != null, "PicklistValues", picklistValues, "HasDrillthrough", !cube.drills.isEmpty());
		}

		@Override
		Object nav(String name) {
			if (!OData.same(name, "DrillthroughScripts")) {
				return null;
			}
			List<Node> scripts = new ArrayList<>();
			for (java.util.Map.Entry<String, String> drill : cube.drills.entrySet()) {
				scripts.add(new CellDetail.Drill(drill.getKey(), drill.getValue(), this));
			}
			return scripts;
		}
	}

	/** The root of the hierarchy of a set, for ExecuteMDXSetExpression. */
	static Node set(List<List<Elem>> tuples) {
		return new Axis(0, tuples);
	}
}
