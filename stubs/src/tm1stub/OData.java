/*
 * Part of the STAND-IN for the TM1 server (see Tm1StubServer): the OData pieces it answers with.
 * Entities are Nodes; a request's $select, $expand, $filter, $top and $skip shape what a Node
 * renders to, and keys like Cubes('x') pick a Node out of a collection.
 */
package tm1stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a TM1 server's OData replies from Node entities. Query.parse turns a request's options
 * into a tree of Query objects, one level per $expand segment. filter applies $filter, then $skip,
 * then $top to a collection, and render walks a Node's properties and navigation properties under
 * that tree. Filter is a recursive-descent parser that evaluates the $filter text against a node
 * while reading it, from or down through and, not and comparisons. It keeps each any(...) lambda
 * variable in vars while the body is evaluated once per item. Names are matched through norm,
 * ignoring case and spaces, and failures are thrown as OData.Error, which carries the HTTP status
 * and the error body.
 */
final class OData {

	private OData() {
	}

	/** An error the server answers as {"error":{"code","message"}}. */
	static final class Error extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		Error(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}

		static Error notFound(String what) {
			return new Error(404, "278", what + " not found");
		}

		static Error bad(String message) {
			return new Error(400, "400", message);
		}

		JsonObject json() {
			JsonObject error = new JsonObject();
			error.addProperty("code", code);
			error.addProperty("message", getMessage());
			JsonObject body = new JsonObject();
			body.add("error", error);
			return body;
		}
	}

	/** An entity: its properties, its navigation properties, and what may be done to it. */
	abstract static class Node {
		abstract JsonObject props();

		/** A navigation property: a Node, a List of Nodes, or null when there is none. */
		Object nav(String name) {
			return null;
		}

		String key() {
			JsonElement name = props().get("Name");
			return name == null || name.isJsonNull() ? null : name.getAsString();
		}

		JsonElement action(Tm1StubServer.Req req, String name) {
			throw new Error(501, "501", "Action " + name + " is not supported here");
		}

		Node create(Tm1StubServer.Req req, String collection, JsonObject body) {
			throw new Error(405, "405", "Cannot create in " + collection);
		}

		void patch(Tm1StubServer.Req req, JsonObject body) {
			throw new Error(405, "405", "Cannot update this entity");
		}

		void delete(Tm1StubServer.Req req) {
			throw new Error(405, "405", "Cannot delete this entity");
		}
	}

	/** A node whose properties are given as they are. */
	static class Plain extends Node {
		final JsonObject props;
		final Map<String, Object> navs = new LinkedHashMap<>();

		Plain(JsonObject props) {
			this.props = props;
		}

		Plain with(String name, Object nav) {
			navs.put(norm(name), nav);
			return this;
		}

		@Override
		JsonObject props() {
			return props;
		}

		@Override
		Object nav(String name) {
			return navs.get(norm(name));
		}
	}

	/** TM1 names match without regard to case or spaces. */
	static String norm(String name) {
		return name == null ? null : name.replace(" ", "").toLowerCase(Locale.ROOT);
	}

	static boolean same(String a, String b) {
		return a != null && b != null && norm(a).equals(norm(b));
	}

	/** The query options of a request or of one $expand item. */
	static final class Query {
		/** The navigation property as the client wrote it, for an $expand item. */
		String name;
		List<String> select;
		final Map<String, Query> expand = new LinkedHashMap<>();
		boolean count;
		String filter;
		Integer top;
		Integer skip;

		static Query parse(Map<String, String> options) {
			Query query = new Query();
			for (Map.Entry<String, String> option : options.entrySet()) {
				query.option(option.getKey(), option.getValue());
			}
			return query;
		}

		void option(String name, String value) {
			switch (name) {
			case "$select":
				select = new ArrayList<>();
				for (String item : split(value, ',')) {
					select.add(item.trim());
				}
				break;
			case "$expand":
				for (String item : split(value, ',')) {
					expandItem(item.trim());
				}
				break;
			case "$filter":
				filter = value;
				break;
			case "$top":
				top = Integer.valueOf(value.trim());
				break;
			case "$skip":
				skip = Integer.valueOf(value.trim());
				break;
			// Other query options, $orderby among them, are ignored here, so collections keep the
			// order of the Node lists; an OData v4 service sorts results by $orderby.
			default:
				break;
			}
		}

		private void expandItem(String item) {
			String path = item;
			String options = null;
			int open = item.indexOf('(');
			if (open > 0) {
				path = item.substring(0, open);
				options = item.substring(open + 1, item.lastIndexOf(')'));
			}
			Query query = this;
			for (String segment : path.split("/")) {
				segment = segment.trim();
				if (segment.startsWith("tm1.")) {
					continue;
				}
				if (segment.equals("$count")) {
					query.count = true;
					continue;
				}
				final String written = segment;
				query = query.expand.computeIfAbsent(norm(segment), k -> new Query());
				query.name = written;
			}
			if (options != null) {
				for (String option : split(options, ';')) {
					int eq = option.indexOf('=');
					query.option(option.substring(0, eq).trim(), option.substring(eq + 1));
				}
			}
		}

		boolean selects(String property) {
			if (select == null) {
				return true;
			}
			if (property.endsWith("@odata.navigationLink")) {
				// a selected navigation property is answered with its link
				property = property.substring(0, property.indexOf('@'));
			}
			for (String item : select) {
				if (same(item, property) || norm(item).startsWith(norm(property) + "/")) {
					return true;
				}
			}
			return false;
		}

		/** The keys of a complex property that $select names, as in Attributes/Code; null for all. */
		List<String> subSelect(String property) {
			if (select == null) {
				return null;
			}
			List<String> keys = new ArrayList<>();
			for (String item : select) {
				if (norm(item).startsWith(norm(property) + "/")) {
					keys.add(item.substring(item.indexOf('/') + 1));
				} else if (same(item, property)) {
					return null;
				}
			}
			return keys;
		}
	}

	/** Splits at the separator where it stands outside parentheses and quotes. */
	static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == separator) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		if (start < text.length()) {
			parts.add(text.substring(start));
		}
		return parts;
	}

	/** Renders a node as its $select and $expand ask. */
	static JsonObject render(Node node, Query query) {
		JsonObject out = new JsonObject();
		for (Map.Entry<String, JsonElement> prop : node.props().entrySet()) {
			if (!query.selects(prop.getKey())) {
				continue;
			}
			List<String> keys = query.subSelect(prop.getKey());
			if (keys != null && prop.getValue().isJsonObject()) {
				JsonObject part = new JsonObject();
				for (String key : keys) {
					for (Map.Entry<String, JsonElement> entry : prop.getValue().getAsJsonObject().entrySet()) {
						if (same(entry.getKey(), key)) {
							part.add(entry.getKey(), entry.getValue());
						}
					}
				}
				out.add(prop.getKey(), part);
			} else {
				out.add(prop.getKey(), prop.getValue());
			}
		}
		for (Map.Entry<String, Query> expand : query.expand.entrySet()) {
			Query sub = expand.getValue();
			Object nav = node.nav(sub.name);
			String name = sub.name;
			if (nav instanceof List) {
				List<Node> items = filter(asList(nav), sub);
				if (sub.count) {
					out.addProperty(name + "@odata.count", items.size());
				}
				if (!sub.count || !sub.expand.isEmpty() || sub.select != null) {
					out.add(name, renderAll(items, sub));
				}
			} else if (nav instanceof Node) {
				out.add(name, render((Node) nav, sub));
			} else if (nav == null && sub.count) {
				out.addProperty(name + "@odata.count", 0);
			} else {
				out.add(name, JsonNull.INSTANCE);
			}
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	static List<Node> asList(Object nav) {
		return (List<Node>) nav;
	}

	static JsonArray renderAll(List<Node> nodes, Query query) {
		JsonArray array = new JsonArray();
		for (Node node : nodes) {
			array.add(render(node, query));
		}
		return array;
	}

	/** Applies $filter, $skip and $top to a collection. */
	static List<Node> filter(List<Node> nodes, Query query) {
		List<Node> result = new ArrayList<>();
		for (Node node : nodes) {
			if (query.filter == null || Filter.matches(query.filter, node)) {
				result.add(node);
			}
		}
		int from = query.skip == null ? 0 : Math.min(query.skip, result.size());
		int to = query.top == null ? result.size() : Math.min(result.size(), from + query.top);
		return new ArrayList<>(result.subList(from, to));
	}

	/** Finds a member of a collection by its key. */
	static Node find(List<Node> nodes, String key, String what) {
		for (Node node : nodes) {
			if (same(node.key(), key)) {
				return node;
			}
		}
		throw Error.notFound(what + " '" + key + "'");
	}

	static JsonObject object(Object... keysAndValues) {
		JsonObject object = new JsonObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.add((String) keysAndValues[i], json(keysAndValues[i + 1]));
		}
		return object;
	}

	static JsonElement json(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		if (value instanceof JsonElement) {
			return (JsonElement) value;
		}
		if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		}
		if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		return new JsonPrimitive(value.toString());
	}

	/**
	 * The $filter expressions the program sends: comparisons, and/or/not, startswith, endswith,
	 * contains, tolower, toupper, and a collection's any(v: ...).
	 */
	static final class Filter {
		private final String text;
		private int pos;
		private final Map<String, Node> vars = new LinkedHashMap<>();

		private Filter(String text) {
			this.text = text;
		}

		static boolean matches(String expression, Node node) {
			Filter filter = new Filter(expression);
			Object value = filter.or(node);
			return Boolean.TRUE.equals(value);
		}

		private Object or(Node node) {
			Object left = and(node);
			while (word("or")) {
				Object right = and(node);
				left = truth(left) || truth(right);
			}
			return left;
		}

		private Object and(Node node) {
			Object left = not(node);
			while (word("and")) {
				Object right = not(node);
				left = truth(left) && truth(right);
			}
			return left;
		}

		private Object not(Node node) {
			if (word("not")) {
				return !truth(not(node));
			}
			return compare(node);
		}

		private Object compare(Node node) {
			Object left = primary(node);
			for (String op : new String[] { "eq", "ne", "gt", "ge", "lt", "le" }) {
				if (word(op)) {
					Object right = primary(node);
					int c = compareValues(left, right);
					switch (op) {
					case "eq":
						return c == 0;
					case "ne":
						return c != 0;
					case "gt":
						return c > 0;
					case "ge":
						return c >= 0;
					case "lt":
						return c < 0;
					default:
						return c <= 0;
					}
				}
			}
			return left;
		}

		private static int compareValues(Object a, Object b) {
			if (a == null || b == null) {
				return a == b ? 0 : 1;
			}
			if (a instanceof Number && b instanceof Number) {
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			}
			if (a instanceof Boolean || b instanceof Boolean) {
				return a.toString().equalsIgnoreCase(b.toString()) ? 0 : 1;
			}
			return a.toString().compareToIgnoreCase(b.toString());
		}

		private static boolean truth(Object value) {
			return Boolean.TRUE.equals(value);
		}

		private Object primary(Node node) {
			skipSpace();
			char c = text.charAt(pos);
			if (c == '(') {
				pos++;
				Object value = or(node);
				expect(')');
				return value;
			}
			if (c == '\'') {
				return string();
			}
			if (Character.isDigit(c) || c == '-') {
				int start = pos++;
				while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
					pos++;
				}
				return Double.valueOf(text.substring(start, pos));
			}
			String name = identifier();
			if (name.equals("true") || name.equals("false")) {
				return Boolean.valueOf(name);
			}
			if (name.equals("null")) {
				return null;
			}
			skipSpace();
			if (pos < text.length() && text.charAt(pos) == '(' && !name.contains("/")) {
				pos++;
				List<Object> args = new ArrayList<>();
				skipSpace();
				while (text.charAt(pos) != ')') {
					args.add(or(node));
					skipSpace();
					if (text.charAt(pos) == ',') {
						pos++;
					}
					skipSpace();
				}
				pos++;
				return function(name, args);
			}
			if (name.endsWith("/any")) {
				return any(node, name.substring(0, name.length() - 4));
			}
			return path(node, name);
		}

		private Object any(Node node, String collection) {
			expect('(');
			String var = identifier();
			expect(':');
			int start = pos;
			boolean found = false;
			Object nav = resolve(node, collection);
			List<Node> items = nav instanceof List ? asList(nav) : new ArrayList<>();
			for (Node item : items) {
				pos = start;
				vars.put(var, item);
				if (truth(or(node))) {
					found = true;
				}
			}
			if (items.isEmpty()) {
				vars.put(var, null);
				skipTo(')');
			}
			vars.remove(var);
			expect(')');
			return found;
		}

		private void skipTo(char close) {
			int depth = 0;
			while (pos < text.length()) {
				char c = text.charAt(pos);
				if (c == '(') {
					depth++;
				} else if (c == close && depth == 0) {
					return;
				} else if (c == ')') {
					depth--;
				}
				pos++;
			}
		}

		private Object path(Node node, String path) {
			Object value = resolve(node, path);
			if (value instanceof JsonElement) {
				JsonElement json = (JsonElement) value;
				if (json.isJsonNull()) {
					return null;
				}
				if (json.isJsonPrimitive()) {
					JsonPrimitive p = json.getAsJsonPrimitive();
					return p.isNumber() ? p.getAsDouble() : p.isBoolean() ? p.getAsBoolean() : p.getAsString();
				}
			}
			return value;
		}

		/** Follows a path of properties and navigation properties from a node or a lambda variable. */
		private Object resolve(Node node, String path) {
			String[] parts = path.split("/");
			Object current = node;
			int i = 0;
			if (vars.containsKey(parts[0])) {
				current = vars.get(parts[0]);
				i = 1;
			}
			for (; i < parts.length && current != null; i++) {
				if (current instanceof Node) {
					Node n = (Node) current;
					JsonElement prop = null;
					for (Map.Entry<String, JsonElement> e : n.props().entrySet()) {
						if (same(e.getKey(), parts[i])) {
							prop = e.getValue();
						}
					}
					current = prop != null ? prop : n.nav(parts[i]);
				} else if (current instanceof JsonElement && ((JsonElement) current).isJsonObject()) {
					JsonElement next = null;
					for (Map.Entry<String, JsonElement> e : ((JsonElement) current).getAsJsonObject().entrySet()) {
						if (same(e.getKey(), parts[i])) {
							next = e.getValue();
						}
					}
					current = next;
				} else {
					current = null;
				}
			}
			return current;
		}

		private static Object function(String name, List<Object> args) {
			String first = args.isEmpty() || args.get(0) == null ? "" : args.get(0).toString();
			String second = args.size() < 2 || args.get(1) == null ? "" : args.get(1).toString();
			switch (name.toLowerCase(Locale.ROOT)) {
			case "startswith":
				return first.toLowerCase(Locale.ROOT).startsWith(second.toLowerCase(Locale.ROOT));
			case "endswith":
				return first.toLowerCase(Locale.ROOT).endsWith(second.toLowerCase(Locale.ROOT));
			case "contains":
				return first.contains(second);
			case "tolower":
				return first.toLowerCase(Locale.ROOT);
			case "toupper":
				return first.toUpperCase(Locale.ROOT);
			default:
				throw Error.bad("Unsupported function in $filter: " + name);
			}
		}

		private String string() {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				char c = text.charAt(pos++);
				if (c == '\'') {
					if (pos < text.length() && text.charAt(pos) == '\'') {
						sb.append('\'');
						pos++;
						continue;
					}
					return sb.toString();
				}
				sb.append(c);
			}
		}

		private String identifier() {
			skipSpace();
			int start = pos;
			while (pos < text.length()) {
				char c = text.charAt(pos);
				if (Character.isLetterOrDigit(c) || c == '_' || c == '/' || c == '.' || c == '}' || c == '$') {
					pos++;
				} else {
					break;
				}
			}
			if (start == pos) {
				throw Error.bad("Unable to read $filter at " + pos + ": " + text);
			}
			return text.substring(start, pos);
		}

		private boolean word(String word) {
			skipSpace();
			int end = pos + word.length();
			if (end <= text.length() && text.substring(pos, end).equalsIgnoreCase(word)
					&& (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
				pos = end;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			skipSpace();
			if (pos >= text.length() || text.charAt(pos) != c) {
				throw Error.bad("Expected '" + c + "' in $filter: " + text);
			}
			pos++;
		}

		private void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}
	}
}
