/*
 * Part of the STAND-IN for the TM1 server (see Tm1StubServer): the model it answers from, loaded
 * from a JSON file and changed by what is written to it. Dimensions hold hierarchies of elements
 * with parents, weights and attributes; cubes hold stored leaf values, and a consolidated value is
 * the weighted sum of its children's values.
 */
package tm1stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tm1stub.OData.Node;

public final class Model {

	public String version;
	String serverName;
	String adminHost;
	/** The authentication schemes the server names in its WWW-Authenticate challenge. */
	final List<String> authentication = new ArrayList<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Dim> dims = new LinkedHashMap<>();
	final Map<String, Cube> cubes = new LinkedHashMap<>();

	public static Model load(Path file) throws IOException {
		return load(JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject());
	}

	static Model load(JsonObject json) {
		Model model = new Model();
		model.version = json.get("version").getAsString();
		model.serverName = json.get("serverName").getAsString();
		model.adminHost = json.get("adminHost").getAsString();
		for (JsonElement scheme : json.getAsJsonArray("authentication")) {
			model.authentication.add(scheme.getAsString());
		}
		for (JsonElement u : json.getAsJsonArray("users")) {
			JsonObject o = u.getAsJsonObject();
			User user = new User(o.get("name").getAsString(), o.get("password").getAsString(),
					o.has("friendlyName") ? o.get("friendlyName").getAsString() : o.get("name").getAsString());
			for (JsonElement g : o.getAsJsonArray("groups")) {
				user.groups.add(g.getAsString());
			}
			model.users.put(OData.norm(user.name), user);
		}
		for (JsonElement d : json.getAsJsonArray("dimensions")) {
			model.addDim(Dim.load(d.getAsJsonObject()));
		}
		model.addDim(model.clientsDimension());
		for (JsonElement c : json.getAsJsonArray("cubes")) {
			JsonObject o = c.getAsJsonObject();
			Cube cube = new Cube(o.get("name").getAsString());
			for (JsonElement d : o.getAsJsonArray("dimensions")) {
				cube.dims.add(model.dim(d.getAsString()));
			}
			if (o.has("cells")) {
				for (JsonElement row : o.getAsJsonArray("cells")) {
					JsonArray r = row.getAsJsonArray();
					List<Elem> tuple = new ArrayList<>();
					for (int i = 0; i < cube.dims.size(); i++) {
						tuple.add(cube.dims.get(i).main().elem(r.get(i).getAsString()));
					}
					cube.cells.put(Cube.key(tuple), r.get(cube.dims.size()).getAsJsonPrimitive());
				}
			}
			model.cubes.put(OData.norm(cube.name), cube);
		}
		return model;
	}

	void addDim(Dim dim) {
		dims.put(OData.norm(dim.name), dim);
	}

	/** }Clients: one element per user, with the user's display name as an attribute. */
	private Dim clientsDimension() {
		Dim clients = new Dim("}Clients");
		clients.attributes.put("}TM1_DefaultDisplayValue", "String");
		Hier hier = clients.main();
		for (User user : users.values()) {
			hier.add(new Elem(hier, user.name, "String"));
			clients.attribute(user.name, "}TM1_DefaultDisplayValue", new JsonPrimitive(user.friendlyName));
		}
		hier.finish();
		return clients;
	}

	Dim dim(String name) {
		Dim dim = dims.get(OData.norm(name));
		if (dim == null) {
			throw OData.Error.notFound("Dimension '" + name + "'");
		}
		return dim;
	}

	User user(String name) {
		return users.get(OData.norm(name));
	}

	/** A user with the password and groups the server checks. */
	static final class User {
		final String name;
		final String password;
		final String friendlyName;
		final List<String> groups = new ArrayList<>();

		User(String name, String password, String friendlyName) {
			this.name = name;
			this.password = password;
			this.friendlyName = friendlyName;
		}

		boolean isAdmin() {
			for (String group : groups) {
				if (OData.same(group, "ADMIN")) {
					return true;
				}
			}
			return false;
		}

		Node node() {
			List<Node> groupNodes = new ArrayList<>();
			for (String group : groups) {
				groupNodes.add(new OData.Plain(OData.object("Name", group)));
			}
			return new OData.Plain(OData.object("Name", name, "FriendlyName", friendlyName, "Type",
					isAdmin() ? "Admin" : "User", "IsActive", true)).with("Groups", groupNodes);
		}
	}

	/** A dimension: its hierarchies (the first named as the dimension) and its element attributes. */
	static final class Dim extends Node {
		final String name;
		final Map<String, Hier> hiers = new LinkedHashMap<>();
		/** Attribute name to type: Alias, String or Numeric. */
		final Map<String, String> attributes = new LinkedHashMap<>();
		/** Element name to attribute name to value. */
		private final Map<String, Map<String, JsonElement>> attributeValues = new LinkedHashMap<>();

		Dim(String name) {
			this.name = name;
			hiers.put(OData.norm(name), new Hier(this, name));
		}

		static Dim load(JsonObject o) {
			Dim dim = new Dim(o.get("name").getAsString());
			if (o.has("attributes")) {
				for (Map.Entry<String, JsonElement> a : o.getAsJsonObject("attributes").entrySet()) {
					dim.attributes.put(a.getKey(), a.getValue().getAsString());
				}
			}
			dim.main().load(o.getAsJsonArray("elements"));
			if (o.has("hierarchies")) {
				for (JsonElement h : o.getAsJsonArray("hierarchies")) {
					JsonObject ho = h.getAsJsonObject();
					Hier hier = new Hier(dim, ho.get("name").getAsString());
					dim.hiers.put(OData.norm(hier.name), hier);
					hier.load(ho.getAsJsonArray("elements"));
				}
			}
			return dim;
		}

		Hier main() {
			return hiers.values().iterator().next();
		}

		Hier hier(String name) {
			Hier hier = hiers.get(OData.norm(name));
			if (hier == null) {
				throw OData.Error.notFound("Hierarchy '" + name + "'");
			}
			return hier;
		}

		String attributeName(String name) {
			for (String attribute : attributes.keySet()) {
				if (OData.same(attribute, name)) {
					return attribute;
				}
			}
			return null;
		}

		JsonElement attribute(String element, String attribute) {
			Map<String, JsonElement> values = attributeValues.get(OData.norm(element));
			String name = attributeName(attribute);
			JsonElement value = values == null || name == null ? null : values.get(name);
			if (value != null) {
				return value;
			}
			return "Numeric".equals(attributes.get(name)) ? new JsonPrimitive(0) : new JsonPrimitive("");
		}

		void attribute(String element, String attribute, JsonElement value) {
			String name = attributeName(attribute);
			if (name == null) {
				throw OData.Error.notFound("Attribute '" + attribute + "'");
			}
			attributeValues.computeIfAbsent(OData.norm(element), k -> new LinkedHashMap<>()).put(name, value);
		}

		/** The attributes of an element as the server shows them, with spaces left out of the names. */
		JsonObject attributesOf(String element) {
			JsonObject out = new JsonObject();
			for (String attribute : attributes.keySet()) {
				out.add(attribute.replace(" ", ""), attribute(element, attribute));
			}
			return out;
		}

		@Override
		JsonObject props() {
			return OData.object("Name", name, "UniqueName", "[" + name + "]");
		}

		@Override
		Object nav(String nav) {
			switch (OData.norm(nav)) {
			case "hierarchies":
				return new ArrayList<Node>(hiers.values());
			case "defaulthierarchy":
				return main();
			default:
				return null;
			}
		}
	}

	/** A hierarchy: its elements in order, each with its children and their weights. */
	static final class Hier extends Node {
		final Dim dim;
		final String name;
		final List<Elem> elems = new ArrayList<>();
		private final Map<String, Elem> byName = new LinkedHashMap<>();

		Hier(Dim dim, String name) {
			this.dim = dim;
			this.name = name;
		}

		void add(Elem elem) {
			elems.add(elem);
			byName.put(OData.norm(elem.name), elem);
		}

		/**
		 * Elements as the model file gives them: a name, an optional type (Numeric or String) and
		 * attribute values, and for a consolidation its children, each a name or {name, weight}.
		 */
		void load(JsonArray elements) {
			Map<Elem, JsonArray> children = new LinkedHashMap<>();
			for (JsonElement e : elements) {
				JsonObject o = e.getAsJsonObject();
				String type = o.has("children") ? "Consolidated" : o.has("type") ? o.get("type").getAsString() : "Numeric";
				Elem elem = new Elem(this, o.get("name").getAsString(), type);
				add(elem);
				if (o.has("children")) {
					children.put(elem, o.getAsJsonArray("children"));
				}
				if (o.has("attributes")) {
					for (Map.Entry<String, JsonElement> a : o.getAsJsonObject("attributes").entrySet()) {
						dim.attribute(elem.name, a.getKey(), a.getValue());
					}
				}
			}
			for (Map.Entry<Elem, JsonArray> entry : children.entrySet()) {
				for (JsonElement c : entry.getValue()) {
					String child = c.isJsonObject() ? c.getAsJsonObject().get("name").getAsString() : c.getAsString();
					double weight = c.isJsonObject() && c.getAsJsonObject().has("weight") ? c.getAsJsonObject().get("weight").getAsDouble() : 1;
					entry.getKey().addChild(elem(child), weight);
				}
			}
			finish();
		}

		/** Numbers the elements from 1 in order. */
		void finish() {
			for (int i = 0; i < elems.size(); i++) {
				elems.get(i).index = i + 1;
			}
		}

		Elem elem(String name) {
			Elem elem = find(name);
			if (elem == null) {
				throw OData.Error.notFound("Element '" + name + "' in hierarchy '" + this.name + "'");
			}
			return elem;
		}

		Elem find(String name) {
			return byName.get(OData.norm(name));
		}

		String uniqueName() {
			return "[" + dim.name + "].[" + name + "]";
		}

		@Override
		JsonObject props() {
			return OData.object("Name", name, "UniqueName", uniqueName(), "Cardinality", elems.size(), "Structure",
					elems.stream().anyMatch(e -> e.level() > 0) ? 2 : 0, "Visible", true);
		}

		@Override
		Object nav(String nav) {
			switch (OData.norm(nav)) {
			case "dimension":
				return dim;
			case "elements":
			case "members":
				return new ArrayList<Node>(elems);
			case "elementattributes":
				List<Node> attributes = new ArrayList<>();
				for (Map.Entry<String, String> a : dim.attributes.entrySet()) {
					attributes.add(new OData.Plain(OData.object("Name", a.getKey(), "Type", a.getValue())));
				}
				return attributes;
			case "defaultmember":
				return elems.isEmpty() ? null : elems.get(0);
			default:
				return null;
			}
		}
	}

	/** An element of a hierarchy. */
	static final class Elem extends Node {
		final Hier hier;
		final String name;
		final String type;
		final List<Elem> children = new ArrayList<>();
		final List<Double> weights = new ArrayList<>();
		final List<Elem> parents = new ArrayList<>();
		int index;

		Elem(Hier hier, String name, String type) {
			this.hier = hier;
			this.name = name;
			this.type = type;
		}

		void addChild(Elem child, double weight) {
			children.add(child);
			weights.add(weight);
			child.parents.add(this);
		}

		boolean isConsolidated() {
			return !children.isEmpty();
		}

		int level() {
			int level = 0;
			for (Elem child : children) {
				level = Math.max(level, child.level() + 1);
			}
			return level;
		}

		/** The weight of this element in its first parent. */
		double weight() {
			if (parents.isEmpty()) {
				return 1;
			}
			Elem parent = parents.get(0);
			return parent.weights.get(parent.children.indexOf(this));
		}

		String uniqueName() {
			return "[" + hier.dim.name + "].[" + hier.name + "].[" + name.replace("]", "]]") + "]";
		}

		@Override
		JsonObject props() {
			return OData.object("Name", name, "UniqueName", uniqueName(), "Type", type, "Level", level(), "Index", index,
					"Attributes", hier.dim.attributesOf(name));
		}

		@Override
		Object nav(String nav) {
			switch (OData.norm(nav)) {
			case "parents":
				return new ArrayList<Node>(parents);
			case "components":
				return new ArrayList<Node>(children);
			case "hierarchy":
				return hier;
			default:
				return null;
			}
		}
	}

	/** A cube: its dimensions in order and its stored leaf values. */
	static class Cube extends Node {
		final String name;
		final List<Dim> dims = new ArrayList<>();
		final Map<String, JsonPrimitive> cells = new LinkedHashMap<>();

		Cube(String name) {
			this.name = name;
		}

		static String key(List<Elem> tuple) {
			StringBuilder key = new StringBuilder();
			for (Elem elem : tuple) {
				key.append(OData.norm(elem.name)).append('\u0001');
			}
			return key.toString();
		}

		/** The value of a cell: stored for leaves, the weighted sum of the children's for consolidations. */
		JsonPrimitive value(List<Elem> tuple) {
			for (int i = 0; i < tuple.size(); i++) {
				Elem elem = tuple.get(i);
				if (elem.isConsolidated()) {
					double sum = 0;
					for (int c = 0; c < elem.children.size(); c++) {
						List<Elem> child = new ArrayList<>(tuple);
						child.set(i, elem.children.get(c));
						JsonPrimitive value = value(child);
						if (value.isNumber()) {
							sum += value.getAsDouble() * elem.weights.get(c);
						}
					}
					return new JsonPrimitive(sum);
				}
			}
			JsonPrimitive stored = cells.get(key(tuple));
			if (stored != null) {
				return stored;
			}
			return isString(tuple) ? new JsonPrimitive("") : new JsonPrimitive(0);
		}

		/** A cell is a string cell when the element of the last dimension is a string element. */
		boolean isString(List<Elem> tuple) {
			return "String".equals(tuple.get(tuple.size() - 1).type);
		}

		@Override
		JsonObject props() {
			return OData.object("Name", name);
		}

		@Override
		Object nav(String nav) {
			switch (OData.norm(nav)) {
			case "dimensions":
				return new ArrayList<Node>(dims);
			default:
				return null;
			}
		}
	}
}
