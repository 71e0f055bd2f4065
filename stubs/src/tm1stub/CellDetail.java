/*
 * Part of the STAND-IN for the TM1 server (see Tm1StubServer): what lies behind a cell besides its
 * value. Comments (annotations) and the }CellAnnotations_<cube> cubes that show them per cell;
 * drill-through scripts, which answer either the leaf cells under a cell as rows or a cellset over
 * one dimension's leaves; and the traces of a cell's calculation and feeders, computed from the
 * model's consolidations (the model has no rules, so every value is a stored leaf or a weighted
 * sum).
 */
package tm1stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tm1stub.Model.Cube;
import tm1stub.Model.Dim;
import tm1stub.Model.Elem;
import tm1stub.OData.Node;

final class CellDetail {

	private CellDetail() {
	}

	static final String ANNOTATIONS = "}CellAnnotations_";

	/** A comment on one cell of a cube. */
	static final class Annotation extends Node {
		final String id;
		final Cube cube;
		final List<Elem> tuple;
		final String text;
		final String creator;
		/** yyyyMMddHHmmss */
		final String created;

		Annotation(String id, Cube cube, List<Elem> tuple, String text, String creator, String created) {
			this.id = id;
			this.cube = cube;
			this.tuple = tuple;
			this.text = text;
			this.creator = creator;
			this.created = created;
		}

		static Annotation load(Cube cube, JsonObject o) {
			List<Elem> tuple = new ArrayList<>();
			JsonArray elements = o.getAsJsonArray("tuple");
			for (int i = 0; i < cube.dims.size(); i++) {
				tuple.add(cube.dims.get(i).main().elem(elements.get(i).getAsString()));
			}
			return new Annotation(o.get("id").getAsString(), cube, tuple, o.get("text").getAsString(), o.get("creator").getAsString(),
					o.get("created").getAsString());
		}

		String location() {
			List<String> names = new ArrayList<>();
			for (Elem elem : tuple) {
				names.add(elem.name);
			}
			return String.join(",", names);
		}

		String iso() {
			return created.substring(0, 4) + "-" + created.substring(4, 6) + "-" + created.substring(6, 8) + "T" + created.substring(8, 10)
					+ ":" + created.substring(10, 12) + ":" + created.substring(12, 14) + "Z";
		}

		@Override
		String key() {
			return id;
		}

		@Override
		JsonObject props() {
			return OData.object("ID", id, "Text", text, "Creator", creator, "Created", iso(), "LastUpdatedBy", creator,
					"LastUpdated", iso());
		}

		/** The form a }CellAnnotations_ cube shows the comment in. */
		JsonObject stored() {
			return OData.object("id", id, "creator", creator, "timeCreated", created, "properties",
					OData.object("commentLocation", location(), "commentType", "ANNOTATION", "commentValue", text, "objectName", cube.name));
		}
	}

	/** The annotations on a cell of the cube, at exactly its coordinates. */
	static List<Annotation> on(Cube cube, List<Elem> members) {
		List<Elem> tuple = cube.coordinates(members);
		List<Annotation> found = new ArrayList<>();
		for (Annotation annotation : cube.annotations) {
			if (annotation.tuple.equals(tuple)) {
				found.add(annotation);
			}
		}
		return found;
	}

	/**
	 * }CellAnnotations_<cube>: the cube's dimensions and one more, whose single element holds, as
	 * JSON text, the comments on each cell.
	 */
	static Cube annotationCube(Model model, Cube base) {
		Cube cube = new Cube(ANNOTATIONS + base.name) {
			@Override
			JsonPrimitive value(List<Elem> members, String sandbox) {
				List<Annotation> annotations = on(base, members);
				if (annotations.isEmpty()) {
					return new JsonPrimitive("");
				}
				JsonArray stored = new JsonArray();
				for (Annotation annotation : annotations) {
					stored.add(annotation.stored());
				}
				return new JsonPrimitive(stored.toString());
			}

			@Override
			boolean isString(List<Elem> tuple) {
				return true;
			}
		};
		cube.dims.addAll(base.dims);
		cube.dims.add(model.annotationDim);
		return cube;
	}

	static Dim annotationDim() {
		Dim dim = new Dim("}CellAnnotations");
		dim.main().add(new Elem(dim.main(), "Annotations", "String"));
		dim.main().finish();
		return dim;
	}

	/** POST /Annotations: a comment on a cube whose name is a value of the }Cubes facet. */
	static Node annotate(Model model, JsonObject body) {
		String cubeName = Tm1StubServer.keys(body.getAsJsonArray("ApplicationContext@odata.bind").get(0).getAsString()).get(1);
		if (!model.facetCubes.contains(OData.norm(cubeName))) {
			throw OData.Error.notFound("Application context value '" + cubeName + "'");
		}
		Cube cube = model.cube(cubeName);
		List<Elem> members = new ArrayList<>();
		for (JsonElement path : body.getAsJsonArray("DimensionalContext@odata.bind")) {
			List<String> keys = Tm1StubServer.keys(path.getAsString());
			members.add(model.dim(keys.get(0)).hier(keys.get(1)).elem(keys.get(2)));
		}
		Annotation annotation = new Annotation(String.valueOf(model.nextId++), cube, cube.coordinates(members),
				body.get("commentValue").getAsString(), model.user, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		cube.annotations.add(annotation);
		return annotation;
	}

	/** A drill-through script of a cube. */
	static final class Drill extends Node {
		final String name;
		/** The dimension whose leaves a cellset drill shows on its rows; null for a drill to rows of leaf cells. */
		final String dimension;
		final Cells.Cell cell;

		Drill(String name, String dimension, Cells.Cell cell) {
			this.name = name;
			this.dimension = dimension;
			this.cell = cell;
		}

		@Override
		JsonObject props() {
			return OData.object("Name", name, "@odata.type", "#ibm.tm1.api.v1.DrillthroughScript");
		}

		@Override
		JsonElement action(Tm1StubServer.Req req, String action) {
			if (!OData.same(action, "tm1.Execute")) {
				return super.action(req, action);
			}
			// The rows and cellset are computed here from the model. In TM1, a drill-through
			// script runs a TurboIntegrator process.
			Cube cube = cell.cube;
			List<Elem> tuple = cube.coordinates(cell.members);
			if (dimension == null) {
				JsonArray rows = new JsonArray();
				for (List<Elem> leaf : leaves(tuple)) {
					JsonPrimitive value = cube.value(leaf, Model.current.sandbox);
					if (!Mdx.isEmpty(value)) {
						JsonObject row = new JsonObject();
						for (Elem elem : leaf) {
							row.addProperty(elem.hier.dim.name, elem.name);
						}
						row.add("Value", value);
						rows.add(row);
					}
				}
				return OData.object("@odata.context", "$metadata#Collection(ibm.tm1.api.v1.DrillthroughRow)", "value", rows);
			}
			Mdx.Result result = new Mdx.Result();
			result.cube = cube;
			int position = cube.dims.indexOf(Model.current.dim(dimension));
			List<List<Elem>> columns = new ArrayList<>();
			columns.add(tupleOf(tuple.get(tuple.size() - 1)));
			List<List<Elem>> rows = new ArrayList<>();
			for (Elem leaf : leavesOf(tuple.get(position))) {
				rows.add(tupleOf(leaf));
			}
			result.axes.add(columns);
			result.axes.add(rows);
			result.slice(tuple);
			Cells.Cellset cellset = new Cells.Cellset(Model.current, result);
			Model.current.cellsets.put(cellset.id, cellset);
			return OData.object("@odata.context", "$metadata#Cellsets/$entity", "ID", cellset.id);
		}
	}

	private static List<Elem> tupleOf(Elem elem) {
		List<Elem> tuple = new ArrayList<>();
		tuple.add(elem);
		return tuple;
	}

	static List<Elem> leavesOf(Elem elem) {
		List<Elem> leaves = new ArrayList<>();
		if (!elem.isConsolidated()) {
			leaves.add(elem);
		}
		for (Elem child : elem.children) {
			for (Elem leaf : leavesOf(child)) {
				if (!leaves.contains(leaf)) {
					leaves.add(leaf);
				}
			}
		}
		return leaves;
	}

	/** Every leaf cell under a cell. */
	static List<List<Elem>> leaves(List<Elem> tuple) {
		List<List<Elem>> cells = new ArrayList<>();
		cells.add(new ArrayList<>());
		for (Elem elem : tuple) {
			List<List<Elem>> next = new ArrayList<>();
			for (List<Elem> cell : cells) {
				for (Elem leaf : leavesOf(elem)) {
					List<Elem> longer = new ArrayList<>(cell);
					longer.add(leaf);
					next.add(longer);
				}
			}
			cells = next;
		}
		return cells;
	}

	/** One step of a calculation: the cell, its value, and the cells it is summed from. */
	static final class Calculation extends Node {
		final Cube cube;
		final List<Elem> tuple;

		Calculation(Cube cube, List<Elem> tuple) {
			this.cube = cube;
			this.tuple = tuple;
		}

		@Override
		JsonObject props() {
			boolean consolidated = tuple.stream().anyMatch(Elem::isConsolidated) && !cube.isString(tuple);
			return OData.object("Type", consolidated ? "Consolidated" : "Numeric", "Value", cube.value(tuple, Model.current.sandbox),
					"Statements", new JsonArray());
		}

		@Override
		Object nav(String name) {
			switch (OData.norm(name)) {
			case "tuple":
				return new ArrayList<Node>(tuple);
			case "cube":
				return cube;
			case "components":
				List<Node> components = new ArrayList<>();
				for (int i = 0; i < tuple.size() && !cube.isString(tuple); i++) {
					Elem elem = tuple.get(i);
					if (elem.isConsolidated()) {
						for (Elem child : elem.children) {
							List<Elem> component = new ArrayList<>(tuple);
							component.set(i, child);
							components.add(new Calculation(cube, component));
						}
						break;
					}
				}
				return components;
			default:
				return null;
			}
		}
	}

	/** A cell that feeding reaches, with whether it is fed. */
	static Node fedCell(Cube cube, List<Elem> tuple) {
		return new OData.Plain(OData.object("Fed", true)).with("Tuple", new ArrayList<Node>(tuple)).with("Cube", cube);
	}

	/** tm1.CheckFeeders: the leaf cells with a value under a cell; without rules each of them is fed. */
	static JsonElement checkFeeders(Cube cube, List<Elem> tuple, Tm1StubServer.Req req) {
		List<Node> fed = new ArrayList<>();
		for (List<Elem> leaf : leaves(tuple)) {
			if (!Mdx.isEmpty(cube.value(leaf, Model.current.sandbox))) {
				fed.add(fedCell(cube, leaf));
			}
		}
		OData.Query query = OData.Query.parse(req.query);
		return OData.object("value", OData.renderAll(fed, query));
	}

	/** tm1.TraceFeeders: the consolidated cells a leaf cell rolls up into. */
	static JsonElement traceFeeders(Cube cube, List<Elem> tuple, Tm1StubServer.Req req) {
		List<Node> fed = new ArrayList<>();
		for (int i = 0; i < tuple.size(); i++) {
			for (Elem parent : tuple.get(i).parents) {
				List<Elem> up = new ArrayList<>(tuple);
				up.set(i, parent);
				fed.add(fedCell(cube, up));
			}
		}
		Node trace = new OData.Plain(OData.object("Statements", new JsonArray())).with("FedCells", fed);
		return OData.render(trace, OData.Query.parse(req.query));
	}
}
