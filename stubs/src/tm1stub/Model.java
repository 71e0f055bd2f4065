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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tm1stub.OData.Node;

public final class Model {

	public String version;
	String serverName;
	String adminHost;
	/** The authentication schemes the server names in its WWW-Authenticate challenge. */
	public final List<String> authentication = new ArrayList<>();
	/** The sign-in services' settings: the OIDC provider's clients (id to secret) and the CAM namespaces. */
	final Map<String, String> oidcClients = new LinkedHashMap<>();
	final List<String> camNamespaces = new ArrayList<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Dim> dims = new LinkedHashMap<>();
	final Map<String, Cube> cubes = new LinkedHashMap<>();
	final Map<String, Cells.Cellset> cellsets = new LinkedHashMap<>();
	final List<Node> contents = new ArrayList<>();
	/** The cubes that are values of the }Cubes application context facet, so that they can take comments. */
	final java.util.Set<String> facetCubes = new java.util.LinkedHashSet<>();
	int nextId = 1000;
	final Map<String, Processes.Process> processes = new LinkedHashMap<>();
	final Map<String, Processes.Chore> chores = new LinkedHashMap<>();
	final Map<String, Processes.Sandbox> sandboxes = new LinkedHashMap<>();
	/** The texts of the error logs of failed process runs, by file name. */
	final Map<String, String> errorLogs = new LinkedHashMap<>();
	/** The extra dimension of the annotation cubes. */
	final Dim annotationDim = CellDetail.annotationDim();
	/** The user and the sandbox of the request being answered (requests are answered one at a time). */
	String user;
	String sandbox;

	public static Model load(Path file) throws IOException {
		return load(JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject());
	}

	static Model load(JsonObject json) {
		Model model = new Model();
		model.version = json.get("version").getAsString();
		model.serverName = json.get("serverName").getAsString();
		model.adminHost = json.get("adminHost").getAsString();
		if (json.has("signIn")) {
			JsonObject signIn = json.getAsJsonObject("signIn");
			for (Map.Entry<String, JsonElement> client : signIn.getAsJsonObject("oidcClients").entrySet()) {
				model.oidcClients.put(client.getKey(), client.getValue().getAsString());
			}
			for (JsonElement namespace : signIn.getAsJsonArray("camNamespaces")) {
				model.camNamespaces.add(namespace.getAsString());
			}
		}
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
		for (JsonElement d : json.getAsJsonArray("dimensions")) {
			JsonObject o = d.getAsJsonObject();
			Dim dim = model.dim(o.get("name").getAsString());
			if (o.has("subsets")) {
				for (JsonElement sub : o.getAsJsonArray("subsets")) {
					JsonObject so = sub.getAsJsonObject();
					Hier hier = so.has("hierarchy") ? dim.hier(so.get("hierarchy").getAsString()) : dim.main();
					Subset subset = Subset.load(hier, so);
					hier.subsets(so.has("owner") ? so.get("owner").getAsString() : null).add(subset);
				}
			}
		}
		for (JsonElement c : json.getAsJsonArray("cubes")) {
			JsonObject o = c.getAsJsonObject();
			Cube cube = model.cube(o.get("name").getAsString());
			if (o.has("views")) {
				for (JsonElement v : o.getAsJsonArray("views")) {
					cube.views.add(View.load(model, cube, v.getAsJsonObject()));
				}
			}
			if (o.has("picklists")) {
				for (Map.Entry<String, JsonElement> p : o.getAsJsonObject("picklists").entrySet()) {
					List<String> values = new ArrayList<>();
					for (JsonElement v : p.getValue().getAsJsonArray()) {
						values.add(v.getAsString());
					}
					cube.picklists.put(OData.norm(p.getKey()), values);
				}
			}
			if (o.has("drillthroughs")) {
				for (JsonElement d : o.getAsJsonArray("drillthroughs")) {
					JsonObject dd = d.getAsJsonObject();
					cube.drills.put(dd.get("name").getAsString(), dd.has("dimension") ? dd.get("dimension").getAsString() : null);
				}
			}
			if (o.has("annotations")) {
				for (JsonElement a : o.getAsJsonArray("annotations")) {
					cube.annotations.add(CellDetail.Annotation.load(cube, a.getAsJsonObject()));
				}
				model.facetCubes.add(OData.norm(cube.name));
			}
		}
		if (json.has("processes")) {
			for (JsonElement p : json.getAsJsonArray("processes")) {
				Processes.Process process = new Processes.Process(p.getAsJsonObject());
				model.processes.put(OData.norm(process.name), process);
			}
		}
		if (json.has("chores")) {
			for (JsonElement c : json.getAsJsonArray("chores")) {
				Processes.Chore chore = new Processes.Chore(model, c.getAsJsonObject());
				model.chores.put(OData.norm(chore.name), chore);
			}
		}
		if (json.has("sandboxes")) {
			for (JsonElement sb : json.getAsJsonArray("sandboxes")) {
				String name = sb.getAsJsonObject().get("name").getAsString();
				model.sandboxes.put(OData.norm(name), new Processes.Sandbox(name));
			}
		}
		if (json.has("applications")) {
			for (JsonElement a : json.getAsJsonArray("applications")) {
				model.contents.add(Content.load(model, a.getAsJsonObject()));
			}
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

	static final String ATTRIBUTES = "}ElementAttributes_";

	Dim dim(String name) {
		Dim dim = dims.get(OData.norm(name));
		if (dim == null && name.startsWith(ATTRIBUTES)) {
			dim = dim(name.substring(ATTRIBUTES.length())).attributeDim();
		}
		if (dim == null && OData.same(name, annotationDim.name)) {
			dim = annotationDim;
		}
		if (dim == null) {
			throw OData.Error.notFound("Dimension '" + name + "'");
		}
		return dim;
	}

	/** Every dimension, the attribute dimensions of the dimensions with attributes among them. */
	List<Node> allDims() {
		List<Node> all = new ArrayList<>(dims.values());
		for (Dim dim : dims.values()) {
			if (!dim.attributes.isEmpty()) {
				all.add(dim.attributeDim());
			}
		}
		return all;
	}

	Cube cube(String name) {
		Cube cube = cubes.get(OData.norm(name));
		if (cube == null && name.startsWith(ATTRIBUTES)) {
			cube = dim(name.substring(ATTRIBUTES.length())).attributeCube();
		}
		if (cube == null && name.startsWith(CellDetail.ANNOTATIONS)) {
			cube = CellDetail.annotationCube(this, cube(name.substring(CellDetail.ANNOTATIONS.length())));
		}
		if (cube == null) {
			throw OData.Error.notFound("Cube '" + name + "'");
		}
		return cube;
	}

	/** Every cube, the attribute cubes and the annotation cubes among them. */
	List<Node> allCubes() {
		List<Node> all = new ArrayList<>(cubes.values());
		for (Dim dim : dims.values()) {
			if (!dim.attributes.isEmpty()) {
				all.add(dim.attributeCube());
			}
		}
		for (String cube : facetCubes) {
			all.add(CellDetail.annotationCube(this, cube(cube)));
		}
		return all;
	}

	/** A subset of a hierarchy: the user's private one of that name, or else the public one. */
	Subset subset(Hier hier, String name) {
		for (Subset subset : hier.subsets(user)) {
			if (OData.same(subset.name, name)) {
				return subset;
			}
		}
		for (Subset subset : hier.subsets(null)) {
			if (OData.same(subset.name, name)) {
				return subset;
			}
		}
		throw OData.Error.notFound("Subset '" + name + "'");
	}

	Processes.Process process(String name) {
		Processes.Process process = processes.get(OData.norm(name));
		if (process == null) {
			throw OData.Error.notFound("Process '" + name + "'");
		}
		return process;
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

		private Dim attributeDim;
		private Cube attributeCube;

		Dim(String name) {
			this.name = name;
			hiers.put(OData.norm(name), new Hier(this, name));
		}

		/** }ElementAttributes_<dim>: one element per attribute. */
		Dim attributeDim() {
			if (attributeDim == null) {
				attributeDim = new Dim(ATTRIBUTES + name);
				for (Map.Entry<String, String> a : attributes.entrySet()) {
					attributeDim.main().add(new Elem(attributeDim.main(), a.getKey(), "Numeric".equals(a.getValue()) ? "Numeric" : "String"));
				}
				attributeDim.main().finish();
			}
			return attributeDim;
		}

		/** The cube of the element attributes, read and written through this dimension's attribute values. */
		Cube attributeCube() {
			if (attributeCube == null) {
				Dim owner = this;
				attributeCube = new Cube(ATTRIBUTES + name) {
					@Override
					JsonPrimitive value(List<Elem> members, String sandbox) {
						List<Elem> t = coordinates(members);
						return owner.attribute(t.get(0).name, t.get(1).name).getAsJsonPrimitive();
					}

					@Override
					void write(List<Elem> members, JsonPrimitive value, String sandbox) {
						List<Elem> t = coordinates(members);
						owner.attribute(t.get(0).name, t.get(1).name, "Numeric".equals(t.get(1).type) ? new JsonPrimitive(value.getAsDouble()) : value);
					}

					@Override
					boolean isString(List<Elem> tuple) {
						return "String".equals(coordinates(tuple).get(1).type);
					}
				};
				attributeCube.dims.add(this);
				attributeCube.dims.add(attributeDim());
			}
			return attributeCube;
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
		/** Public subsets under the key "", private ones under their owner's name. */
		private final Map<String, List<Subset>> subsets = new LinkedHashMap<>();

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

		/** The default member: the first element. */
		Elem defaultMember() {
			return elems.get(0);
		}

		/** An element by its name or by the value of one of its alias attributes. */
		Elem resolve(String nameOrAlias) {
			Elem elem = find(nameOrAlias);
			if (elem != null) {
				return elem;
			}
			for (Elem candidate : elems) {
				for (Map.Entry<String, String> attribute : dim.attributes.entrySet()) {
					if ("Alias".equals(attribute.getValue()) && OData.same(dim.attribute(candidate.name, attribute.getKey()).getAsString(), nameOrAlias)) {
						return candidate;
					}
				}
			}
			throw OData.Error.notFound("Element '" + nameOrAlias + "' in hierarchy '" + name + "'");
		}

		@Override
		Node create(Tm1StubServer.Req req, String collection, JsonObject body) {
			boolean privateSubset = OData.same(collection, "PrivateSubsets");
			if (!privateSubset && !OData.same(collection, "Subsets")) {
				return super.create(req, collection, body);
			}
			String subsetName = body.get("Name").getAsString();
			List<Subset> list = subsets(privateSubset ? Model.current.user : null);
			for (Subset existing : list) {
				if (OData.same(existing.name, subsetName)) {
					throw new OData.Error(400, "400", "Subset '" + subsetName + "' already exists");
				}
			}
			Subset subset = new Subset(this, subsetName);
			subset.patch(req, body);
			list.add(subset);
			return subset;
		}

		List<Subset> subsets(String owner) {
			return subsets.computeIfAbsent(owner == null ? "" : OData.norm(owner), k -> new ArrayList<>());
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
			case "subsets":
				return new ArrayList<Node>(subsets(null));
			case "privatesubsets":
				return new ArrayList<Node>(subsets(Model.current.user));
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

	/** A cube: its dimensions in order, its stored leaf values, and its views. */
	static class Cube extends Node {
		/** Cell flags: a cell that can be written, one whose sandbox value differs from the base, a read-only cell. */
		static final int UPDATEABLE = 258;
		static final int SANDBOX_CHANGED = 274;
		static final int READ_ONLY = 268435713;

		final String name;
		final List<Dim> dims = new ArrayList<>();
		final Map<String, JsonPrimitive> cells = new LinkedHashMap<>();
		/** Values written in a sandbox, by sandbox, over the base values. */
		final Map<String, Map<String, JsonPrimitive>> sandboxCells = new LinkedHashMap<>();
		final List<View> views = new ArrayList<>();
		/** The picklist values of the cells of an element of the last dimension, by element. */
		final Map<String, List<String>> picklists = new LinkedHashMap<>();
		/** Drill-through scripts by name, each with the dimension a cellset drill shows (null for rows). */
		final Map<String, String> drills = new LinkedHashMap<>();
		final List<CellDetail.Annotation> annotations = new ArrayList<>();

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

		/** The members in the order of the cube's dimensions, a dimension without one at its default member. */
		List<Elem> coordinates(List<Elem> members) {
			List<Elem> tuple = new ArrayList<>();
			for (Dim dim : dims) {
				Elem found = null;
				for (Elem member : members) {
					if (member.hier.dim == dim) {
						found = member;
					}
				}
				tuple.add(found == null ? dim.main().defaultMember() : found);
			}
			return tuple;
		}

		/**
		 * The value of a cell: stored for leaves and for string cells, the weighted sum of the
		 * children's values for consolidations. A sandbox's own values come first.
		 */
		JsonPrimitive value(List<Elem> members, String sandbox) {
			List<Elem> tuple = coordinates(members);
			if (isString(tuple)) {
				JsonPrimitive stored = stored(tuple, sandbox);
				return stored == null ? new JsonPrimitive("") : stored;
			}
			return sum(tuple, sandbox);
		}

		private JsonPrimitive sum(List<Elem> tuple, String sandbox) {
			for (int i = 0; i < tuple.size(); i++) {
				Elem elem = tuple.get(i);
				if (elem.isConsolidated()) {
					double sum = 0;
					for (int c = 0; c < elem.children.size(); c++) {
						List<Elem> child = new ArrayList<>(tuple);
						child.set(i, elem.children.get(c));
						sum += sum(child, sandbox).getAsDouble() * elem.weights.get(c);
					}
					return new JsonPrimitive(sum);
				}
			}
			JsonPrimitive stored = stored(tuple, sandbox);
			return stored != null && stored.isNumber() ? stored : new JsonPrimitive(0);
		}

		JsonPrimitive stored(List<Elem> tuple, String sandbox) {
			String key = key(tuple);
			if (sandbox != null) {
				Map<String, JsonPrimitive> own = sandboxCells.get(OData.norm(sandbox));
				if (own != null && own.containsKey(key)) {
					return own.get(key);
				}
			}
			return cells.get(key);
		}

		/** Writes a leaf cell or a string cell; a consolidated numeric cell is refused. */
		void write(List<Elem> members, JsonPrimitive value, String sandbox) {
			List<Elem> tuple = coordinates(members);
			boolean string = isString(tuple);
			if (!string && tuple.stream().anyMatch(Elem::isConsolidated)) {
				throw OData.Error.bad("Cannot write to a consolidated cell of cube '" + name + "'");
			}
			JsonPrimitive stored = string ? new JsonPrimitive(value.getAsString()) : new JsonPrimitive(value.getAsDouble());
			if (sandbox == null) {
				cells.put(key(tuple), stored);
			} else {
				sandboxCells.computeIfAbsent(OData.norm(sandbox), k -> new LinkedHashMap<>()).put(key(tuple), stored);
			}
		}

		/** The cell flags of a cell, as the server's Updateable says. */
		int updateable(List<Elem> members, String sandbox) {
			List<Elem> tuple = coordinates(members);
			if (!isString(tuple) && tuple.stream().anyMatch(Elem::isConsolidated)) {
				return READ_ONLY;
			}
			if (sandbox != null) {
				Map<String, JsonPrimitive> own = sandboxCells.get(OData.norm(sandbox));
				String key = key(tuple);
				if (own != null && own.containsKey(key) && !own.get(key).equals(cells.get(key))) {
					return SANDBOX_CHANGED;
				}
			}
			return UPDATEABLE;
		}

		/** A cell is a string cell when the element of the last dimension is a string element. */
		boolean isString(List<Elem> tuple) {
			return "String".equals(coordinates(tuple).get(dims.size() - 1).type);
		}

		View view(String viewName, boolean privateView) {
			for (View view : views) {
				if (OData.same(view.name, viewName) && (privateView ? view.owner != null && OData.same(view.owner, Model.current.user) : view.owner == null)) {
					return view;
				}
			}
			throw OData.Error.notFound("View '" + viewName + "'");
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
			case "views":
				return listViews(false);
			case "privateviews":
				return listViews(true);
			case "annotations":
				return new ArrayList<Node>(annotations);
			default:
				return null;
			}
		}

		private List<Node> listViews(boolean privateViews) {
			List<Node> list = new ArrayList<>();
			for (View view : views) {
				if (privateViews ? view.owner != null && OData.same(view.owner, Model.current.user) : view.owner == null) {
					list.add(view);
				}
			}
			return list;
		}

		/**
		 * tm1.Update: writes each value to the cell its tuple binds, in the request's sandbox if it
		 * names one. The body is one update or an array of them.
		 */
		@Override
		JsonElement action(Tm1StubServer.Req req, String action) {
			switch (OData.norm(action)) {
			case "tm1.tracecellcalculation":
				return OData.render(new CellDetail.Calculation(this, traced(req)), OData.Query.parse(req.query));
			case "tm1.checkfeeders":
				return CellDetail.checkFeeders(this, traced(req), req);
			case "tm1.tracefeeders":
				return CellDetail.traceFeeders(this, traced(req), req);
			default:
				break;
			}
			if (!OData.same(action, "tm1.Update")) {
				return super.action(req, action);
			}
			JsonElement body = req.jsonElement();
			JsonArray updates = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
			if (body.isJsonObject()) {
				updates.add(body);
			}
			for (JsonElement update : updates) {
				JsonObject u = update.getAsJsonObject();
				for (JsonElement cell : u.getAsJsonArray("Cells")) {
					write(members(cell.getAsJsonObject().getAsJsonArray("Tuple@odata.bind")), u.get("Value").getAsJsonPrimitive(),
							Model.current.sandbox);
				}
			}
			return null;
		}

		/** The cell a trace names with the Tuple@odata.bind of its body. */
		private List<Elem> traced(Tm1StubServer.Req req) {
			return coordinates(members(req.json().getAsJsonArray("Tuple@odata.bind")));
		}

		/** The elements that Dimensions('d')/Hierarchies('h')/Elements('e') paths bind. */
		List<Elem> members(JsonArray paths) {
			List<Elem> members = new ArrayList<>();
			for (JsonElement path : paths) {
				List<String> keys = Tm1StubServer.keys(path.getAsString());
				members.add(Model.current.dim(keys.get(0)).hier(keys.get(1)).elem(keys.get(2)));
			}
			return members;
		}

		@Override
		Node create(Tm1StubServer.Req req, String collection, JsonObject body) {
			boolean privateView = OData.same(collection, "PrivateViews");
			if (!privateView && !OData.same(collection, "Views")) {
				return super.create(req, collection, body);
			}
			String viewName = body.get("Name").getAsString();
			for (Node existing : listViews(privateView)) {
				if (OData.same(existing.key(), viewName)) {
					throw new OData.Error(400, "400", "View '" + viewName + "' already exists");
				}
			}
			View view = new View(this, viewName, privateView ? Model.current.user : null);
			view.define(Model.current, body);
			views.add(view);
			return view;
		}
	}

	/** The model of the request being answered. */
	static Model current;

	/** The server's application folders: folders, and leaves that refer to a view, a cube, a link or a document. */
	static final class Content extends Node {
		final String name;
		final String id;
		final List<Node> contents = new ArrayList<>();
		String url;
		View view;
		Cube cube;

		Content(String name, String id) {
			this.name = name;
			this.id = id;
		}

		static Content load(Model model, JsonObject o) {
			String name = o.get("name").getAsString();
			if (o.has("contents")) {
				Content folder = new Content(name, name);
				for (JsonElement c : o.getAsJsonArray("contents")) {
					folder.contents.add(load(model, c.getAsJsonObject()));
				}
				return folder;
			}
			if (o.has("view")) {
				Content leaf = new Content(name, name + ".view");
				JsonObject v = o.getAsJsonObject("view");
				leaf.view = model.cube(v.get("cube").getAsString()).view(v.get("name").getAsString(), false);
				return leaf;
			}
			if (o.has("cube")) {
				Content leaf = new Content(name, name + ".cube");
				leaf.cube = model.cube(o.get("cube").getAsString());
				return leaf;
			}
			if (o.has("url")) {
				Content leaf = new Content(name, name + ".extr");
				leaf.url = o.get("url").getAsString();
				return leaf;
			}
			return new Content(name, name + ".blob");
		}

		@Override
		String key() {
			return id;
		}

		@Override
		JsonObject props() {
			JsonObject props = OData.object("ID", id, "Name", name);
			if (url != null) {
				props.addProperty("URL", url);
			}
			return props;
		}

		@Override
		Object nav(String nav) {
			switch (OData.norm(nav)) {
			case "contents":
				return contents;
			case "view":
				return view;
			case "cube":
				return cube;
			default:
				return null;
			}
		}
	}

	/** A subset: a fixed list of elements or an MDX expression, and the alias it displays. */
	static final class Subset extends Node {
		final Hier hier;
		String name;
		String alias = "";
		String expression = "";
		final List<Elem> elements = new ArrayList<>();

		Subset(Hier hier, String name) {
			this.hier = hier;
			this.name = name;
		}

		static Subset load(Hier hier, JsonObject o) {
			Subset subset = new Subset(hier, o.has("name") ? o.get("name").getAsString() : "");
			if (o.has("alias")) {
				subset.alias = o.get("alias").getAsString();
			}
			if (o.has("expression")) {
				subset.expression = o.get("expression").getAsString();
			}
			if (o.has("elements")) {
				for (JsonElement e : o.getAsJsonArray("elements")) {
					subset.elements.add(hier.elem(e.getAsString()));
				}
			}
			return subset;
		}

		List<Elem> elements(Model model) {
			if (expression == null || expression.isEmpty()) {
				return elements;
			}
			List<Elem> result = new ArrayList<>();
			for (List<Elem> tuple : Mdx.set(model, expression)) {
				result.add(tuple.get(0));
			}
			return result;
		}

		@Override
		JsonObject props() {
			return OData.object("Name", name, "UniqueName", name.isEmpty() ? "" : "[" + hier.dim.name + "].[" + hier.name + "].[" + name + "]",
					"Alias", alias, "Expression", expression);
		}

		/** Takes the alias, and the expression or the elements bound by their paths, that the body gives. */
		@Override
		void patch(Tm1StubServer.Req req, JsonObject body) {
			if (body.has("Alias") && !body.get("Alias").isJsonNull()) {
				alias = body.get("Alias").getAsString();
			}
			if (body.has("Expression") && !body.get("Expression").isJsonNull()) {
				expression = body.get("Expression").getAsString();
				elements.clear();
				if (expression.replace(" ", "").equals("{}")) {
					expression = "";
				} else {
					Mdx.set(Model.current, expression);
				}
			}
			if (body.has("Elements@odata.bind")) {
				expression = "";
				elements.clear();
				for (JsonElement path : body.getAsJsonArray("Elements@odata.bind")) {
					elements.add(hier.resolve(Tm1StubServer.keys(path.getAsString()).get(2)));
				}
			}
		}

		@Override
		void delete(Tm1StubServer.Req req) {
			hier.subsets(null).remove(this);
			hier.subsets(Model.current.user).remove(this);
		}

		@Override
		Object nav(String nav) {
			switch (OData.norm(nav)) {
			case "hierarchy":
				return hier;
			case "elements":
				return new ArrayList<Node>(elements(Model.current));
			default:
				return null;
			}
		}
	}

	/** A view: an MDX view, or a native view whose axes each hold one subset per dimension. */
	static final class View extends Node {
		final Cube cube;
		final String name;
		/** The owning user of a private view; null for a public view. */
		final String owner;
		String mdx;
		final List<ViewAxis> columns = new ArrayList<>();
		final List<ViewAxis> rows = new ArrayList<>();
		final List<ViewAxis> titles = new ArrayList<>();
		boolean suppressEmptyColumns;
		boolean suppressEmptyRows;

		View(Cube cube, String name, String owner) {
			this.cube = cube;
			this.name = name;
			this.owner = owner;
		}

		static View load(Model model, Cube cube, JsonObject o) {
			View view = new View(cube, o.get("name").getAsString(), o.has("owner") ? o.get("owner").getAsString() : null);
			if (o.has("mdx")) {
				view.mdx = o.get("mdx").getAsString();
				return view;
			}
			view.suppressEmptyColumns = o.has("suppressEmptyColumns") && o.get("suppressEmptyColumns").getAsBoolean();
			view.suppressEmptyRows = o.has("suppressEmptyRows") && o.get("suppressEmptyRows").getAsBoolean();
			for (String axis : new String[] { "columns", "rows", "titles" }) {
				if (o.has(axis)) {
					for (JsonElement a : o.getAsJsonArray(axis)) {
						JsonObject ao = a.getAsJsonObject();
						Dim dim = model.dim(ao.get("dimension").getAsString());
						Hier hier = ao.has("hierarchy") ? dim.hier(ao.get("hierarchy").getAsString()) : dim.main();
						ViewAxis viewAxis = new ViewAxis(ao.has("subset") ? model.subset(hier, ao.get("subset").getAsString()) : Subset.load(hier, ao));
						if (ao.has("selected")) {
							viewAxis.selected = hier.elem(ao.get("selected").getAsString());
						}
						view.axis(axis).add(viewAxis);
					}
				}
			}
			return view;
		}

		List<ViewAxis> axis(String axis) {
			switch (OData.norm(axis)) {
			case "columns":
				return columns;
			case "rows":
				return rows;
			default:
				return titles;
			}
		}

		/** Sets the view from a body the program sends: its MDX, or subsets bound by their paths. */
		void define(Model model, JsonObject body) {
			if (body.has("MDX")) {
				mdx = body.get("MDX").getAsString();
				return;
			}
			mdx = null;
			for (String axis : new String[] { "Columns", "Rows", "Titles" }) {
				axis(axis).clear();
				if (body.has(axis)) {
					for (JsonElement a : body.getAsJsonArray(axis)) {
						JsonObject ao = a.getAsJsonObject();
						List<String> subsetPath = Tm1StubServer.keys(ao.get("Subset@odata.bind").getAsString());
						Hier hier = model.dim(subsetPath.get(0)).hier(subsetPath.get(1));
						ViewAxis viewAxis = new ViewAxis(model.subset(hier, subsetPath.get(2)));
						if (ao.has("Selected@odata.bind")) {
							viewAxis.selected = hier.elem(Tm1StubServer.keys(ao.get("Selected@odata.bind").getAsString()).get(2));
						}
						axis(axis).add(viewAxis);
					}
				}
			}
			suppressEmptyColumns = body.has("SuppressEmptyColumns") && body.get("SuppressEmptyColumns").getAsBoolean();
			suppressEmptyRows = body.has("SuppressEmptyRows") && body.get("SuppressEmptyRows").getAsBoolean();
		}

		/** The view's data: its MDX run, or its axes' subsets crossed and its titles as the slicer. */
		Mdx.Result execute(Model model) {
			if (mdx != null) {
				return Mdx.query(model, mdx);
			}
			Mdx.Result result = new Mdx.Result();
			result.cube = cube;
			for (List<ViewAxis> axis : Arrays.asList(columns, rows)) {
				List<List<Elem>> tuples = new ArrayList<>();
				tuples.add(new ArrayList<>());
				for (ViewAxis viewAxis : axis) {
					List<List<Elem>> next = new ArrayList<>();
					for (List<Elem> tuple : tuples) {
						for (Elem elem : viewAxis.subset.elements(model)) {
							List<Elem> longer = new ArrayList<>(tuple);
							longer.add(elem);
							next.add(longer);
						}
					}
					tuples = next;
				}
				if (!axis.isEmpty()) {
					result.axes.add(tuples);
				}
			}
			List<Elem> where = new ArrayList<>();
			for (ViewAxis title : titles) {
				where.add(title.selected != null ? title.selected : title.subset.elements(model).get(0));
			}
			result.slice(where);
			if (suppressEmptyColumns) {
				Mdx.removeEmpty(result, 0, model.sandbox);
			}
			if (suppressEmptyRows && result.axes.size() > 1) {
				Mdx.removeEmpty(result, 1, model.sandbox);
			}
			return result;
		}

		@Override
		JsonObject props() {
			if (mdx != null) {
				return OData.object("Name", name, "MDX", mdx);
			}
			return OData.object("Name", name, "SuppressEmptyColumns", suppressEmptyColumns, "SuppressEmptyRows", suppressEmptyRows,
					"FormatString", "0.#########");
		}

		@Override
		Object nav(String nav) {
			if (OData.same(nav, "Cube")) {
				return cube;
			}
			if (mdx != null) {
				return null;
			}
			switch (OData.norm(nav)) {
			case "columns":
			case "rows":
			case "titles":
				return new ArrayList<Node>(axis(nav));
			default:
				return null;
			}
		}

		@Override
		JsonElement action(Tm1StubServer.Req req, String action) {
			if (!OData.same(action, "tm1.Execute")) {
				return super.action(req, action);
			}
			return Cells.answer(Model.current, execute(Model.current), req);
		}

		@Override
		void patch(Tm1StubServer.Req req, JsonObject body) {
			define(Model.current, body);
		}

		@Override
		void delete(Tm1StubServer.Req req) {
			cube.views.remove(this);
		}
	}

	/** One dimension on an axis of a native view: its subset and, on titles, the selected element. */
	static final class ViewAxis extends Node {
		final Subset subset;
		Elem selected;

		ViewAxis(Subset subset) {
			this.subset = subset;
		}

		@Override
		JsonObject props() {
			return new JsonObject();
		}

		@Override
		Object nav(String nav) {
			switch (OData.norm(nav)) {
			case "subset":
				return subset;
			case "selected":
				return selected;
			default:
				return null;
			}
		}
	}
}
