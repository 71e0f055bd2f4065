/*
 * Part of the STAND-IN for the TM1 server (see Tm1StubServer): parses and evaluates the MDX the
 * program sends (SELECT queries and set expressions) against the model. Members are the model's
 * elements; a set is a list of tuples. It knows the forms the program generates: member paths,
 * set and tuple literals, crossjoins (*), NON EMPTY, DefaultMember, Children, Members,
 * TM1SubsetToSet, TM1SubsetAll, FILTER with InStr and LCase, HEAD, TAIL, DRILLDOWNMEMBER,
 * DRILLUPMEMBER, TM1FilterByLevel, EXCEPT, UNION, CROSSJOIN and a WHERE slicer.
 */
package tm1stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tm1stub.Model.Cube;
import tm1stub.Model.Dim;
import tm1stub.Model.Elem;
import tm1stub.Model.Hier;

final class Mdx {

	private final Model model;
	private final List<String> tokens = new ArrayList<>();
	private int pos;

	private Mdx(Model model, String text) {
		this.model = model;
		tokenize(text);
	}

	/** A query's result: the tuples of each axis, the slicer, and the cube. */
	static final class Result {
		Cube cube;
		final List<List<List<Elem>>> axes = new ArrayList<>();
		final List<Elem> slicer = new ArrayList<>();

		/** The slicer: every dimension of the cube that no axis holds, at the given member or its default. */
		void slice(List<Elem> where) {
			for (Dim dim : cube.dims) {
				boolean onAxis = false;
				for (List<List<Elem>> axis : axes) {
					if (!axis.isEmpty() && axis.get(0).stream().anyMatch(e -> e.hier.dim == dim)) {
						onAxis = true;
					}
				}
				if (!onAxis) {
					Elem member = null;
					for (Elem e : where) {
						if (e.hier.dim == dim) {
							member = e;
						}
					}
					slicer.add(member == null ? dim.main().defaultMember() : member);
				}
			}
		}
	}

	static Result query(Model model, String text) {
		Mdx mdx = new Mdx(model, text);
		return mdx.selectQuery();
	}

	static List<List<Elem>> set(Model model, String text) {
		Mdx mdx = new Mdx(model, text);
		Expr expr = mdx.expression();
		mdx.end();
		return mdx.asSet(expr.eval(new Ctx()));
	}

	// ---------------------------------------------------------------- tokens

	/** Reads up to the closing character, where a doubled one stands for itself; answers the index after it. */
	private static int quoted(String text, int i, char close, StringBuilder sb) {
		while (i < text.length()) {
			char d = text.charAt(i);
			if (d == close) {
				if (i + 1 < text.length() && text.charAt(i + 1) == close) {
					sb.append(close);
					i += 2;
					continue;
				}
				return i + 1;
			}
			sb.append(d);
			i++;
		}
		return i;
	}

	private void tokenize(String text) {
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '[' || c == '\'' || c == '"') {
				// a name keeps its opening bracket, a string is marked by a single quote
				StringBuilder sb = new StringBuilder(c == '[' ? "[" : "'");
				i = quoted(text, i + 1, c == '[' ? ']' : c, sb);
				tokens.add(sb.toString());
			} else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? text.length() : end + 2;
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
				int start = i;
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
						|| text.charAt(i) == '$'
						|| (text.charAt(i) == '.' && Character.isDigit(text.charAt(start)) && i + 1 < text.length()
								&& Character.isDigit(text.charAt(i + 1))))) {
					i++;
				}
				tokens.add(text.substring(start, i));
			} else if ((c == '<' || c == '>') && i + 1 < text.length() && (text.charAt(i + 1) == '=' || text.charAt(i + 1) == '>')) {
				tokens.add(text.substring(i, i + 2));
				i += 2;
			} else {
				tokens.add(String.valueOf(c));
				i++;
			}
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean peekWord(String word) {
		return peek().equalsIgnoreCase(word);
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw OData.Error.bad("Unexpected end of the MDX");
		}
		return tokens.get(pos++);
	}

	private boolean accept(String token) {
		if (peekWord(token)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) {
			throw OData.Error.bad("Syntax error in the MDX: expected '" + token + "' but found '" + peek() + "'");
		}
	}

	private void end() {
		if (pos < tokens.size()) {
			throw OData.Error.bad("Syntax error in the MDX near '" + peek() + "'");
		}
	}

	// ---------------------------------------------------------------- queries

	private Result selectQuery() {
		expect("SELECT");
		List<Expr> axes = new ArrayList<>();
		List<Boolean> nonEmpty = new ArrayList<>();
		do {
			boolean ne = false;
			if (accept("NON")) {
				expect("EMPTY");
				ne = true;
			}
			Expr set = expression();
			expect("ON");
			// The axis name or number after ON is read and dropped, so the axes keep the order
			// they are written in, whereas MDX places each set on the axis that ON names.
			String axis = next();
			if (axis.equals("(")) {
				next();
				expect(")");
			}
			axes.add(set);
			nonEmpty.add(ne);
		} while (accept(","));
		expect("FROM");
		String cubeName = name(next());
		Expr where = null;
		if (accept("WHERE")) {
			where = expression();
		}
		end();

		Result result = new Result();
		result.cube = model.cube(cubeName);
		for (Expr axis : axes) {
			result.axes.add(asSet(axis.eval(new Ctx())));
		}
		List<Elem> whereTuple = new ArrayList<>();
		if (where != null) {
			List<List<Elem>> slicer = asSet(where.eval(new Ctx()));
			if (!slicer.isEmpty()) {
				whereTuple.addAll(slicer.get(0));
			}
		}
		result.slice(whereTuple);
		for (int a = 0; a < axes.size(); a++) {
			if (nonEmpty.get(a)) {
				removeEmpty(result, a, model.sandbox);
			}
		}
		return result;
	}

	/** Drops the tuples of an axis whose cells are all empty. */
	static void removeEmpty(Result result, int axis, String sandbox) {
		List<List<Elem>> kept = new ArrayList<>();
		List<List<Elem>> tuples = result.axes.get(axis);
		for (List<Elem> tuple : tuples) {
			List<List<List<Elem>>> axes = new ArrayList<>(result.axes);
			List<List<Elem>> only = new ArrayList<>();
			only.add(tuple);
			axes.set(axis, only);
			boolean empty = true;
			for (List<Elem> cell : cells(axes, result.slicer)) {
				if (!isEmpty(result.cube.value(cell, sandbox))) {
					empty = false;
					break;
				}
			}
			if (!empty) {
				kept.add(tuple);
			}
		}
		result.axes.set(axis, kept);
	}

	static boolean isEmpty(JsonPrimitive value) {
		return value == null || (value.isNumber() && value.getAsDouble() == 0) || (value.isString() && value.getAsString().isEmpty());
	}

	/** The members of each cell, the first axis varying fastest, with the slicer's members added. */
	static List<List<Elem>> cells(List<List<List<Elem>>> axes, List<Elem> slicer) {
		List<List<Elem>> cells = new ArrayList<>();
		cells.add(new ArrayList<>());
		for (List<List<Elem>> axis : axes) {
			List<List<Elem>> next = new ArrayList<>();
			for (List<Elem> tuple : axis) {
				for (List<Elem> cell : cells) {
					List<Elem> combined = new ArrayList<>(cell);
					combined.addAll(tuple);
					next.add(combined);
				}
			}
			cells = next;
		}
		for (List<Elem> cell : cells) {
			cell.addAll(slicer);
		}
		return cells;
	}

	// ---------------------------------------------------------------- expressions

	/** A value: a set (list of tuples), a member, a hierarchy, a string, a number or a boolean. */
	interface Expr {
		Object eval(Ctx ctx);
	}

	/** The current member of each hierarchy, while FILTER looks at a tuple. */
	static final class Ctx {
		final Map<Hier, Elem> current = new LinkedHashMap<>();
	}

	private Expr expression() {
		Expr left = andExpr();
		while (accept("OR")) {
			Expr l = left;
			Expr r = andExpr();
			left = ctx -> truth(l.eval(ctx)) || truth(r.eval(ctx));
		}
		return left;
	}

	private Expr andExpr() {
		Expr left = notExpr();
		while (accept("AND")) {
			Expr l = left;
			Expr r = notExpr();
			left = ctx -> truth(l.eval(ctx)) && truth(r.eval(ctx));
		}
		return left;
	}

	private Expr notExpr() {
		if (accept("NOT")) {
			Expr e = notExpr();
			return ctx -> !truth(e.eval(ctx));
		}
		return comparison();
	}

	private Expr comparison() {
		Expr left = additive();
		for (String op : new String[] { "<=", ">=", "<>", "=", "<", ">" }) {
			if (peek().equals(op)) {
				pos++;
				Expr l = left;
				Expr r = additive();
				return ctx -> compare(op, l.eval(ctx), r.eval(ctx));
			}
		}
		return left;
	}

	private Expr additive() {
		Expr left = crossjoin();
		while (peek().equals("+") || peek().equals("-")) {
			String op = next();
			Expr l = left;
			Expr r = crossjoin();
			left = ctx -> {
				Object a = l.eval(ctx);
				Object b = r.eval(ctx);
				if (a instanceof Double && b instanceof Double) {
					return op.equals("+") ? (Double) a + (Double) b : (Double) a - (Double) b;
				}
				if (op.equals("+") && (a instanceof String || b instanceof String)) {
					return text(a) + text(b);
				}
				List<List<Elem>> set = new ArrayList<>(asSet(a));
				if (op.equals("+")) {
					// Sets joined with + keep duplicate tuples in this stub, whereas in MDX the +
					// operator is a union that drops them.
					set.addAll(asSet(b));
				} else {
					set.removeAll(asSet(b));
				}
				return set;
			};
		}
		return left;
	}

	private Expr crossjoin() {
		Expr left = primary();
		while (peek().equals("*")) {
			pos++;
			Expr l = left;
			Expr r = primary();
			left = ctx -> cross(asSet(l.eval(ctx)), asSet(r.eval(ctx)));
		}
		return left;
	}

	private static List<List<Elem>> cross(List<List<Elem>> a, List<List<Elem>> b) {
		List<List<Elem>> out = new ArrayList<>();
		for (List<Elem> x : a) {
			for (List<Elem> y : b) {
				List<Elem> tuple = new ArrayList<>(x);
				tuple.addAll(y);
				out.add(tuple);
			}
		}
		return out;
	}

	private Expr primary() {
		String token = peek();
		if (token.equals("{")) {
			pos++;
			List<Expr> items = new ArrayList<>();
			if (!peek().equals("}")) {
				do {
					items.add(expression());
				} while (accept(","));
			}
			expect("}");
			return ctx -> {
				List<List<Elem>> set = new ArrayList<>();
				for (Expr item : items) {
					set.addAll(asSet(item.eval(ctx)));
				}
				return set;
			};
		}
		if (token.equals("(")) {
			pos++;
			List<Expr> items = new ArrayList<>();
			do {
				items.add(expression());
			} while (accept(","));
			expect(")");
			if (items.size() == 1) {
				return items.get(0);
			}
			return ctx -> {
				List<List<Elem>> tuple = new ArrayList<>();
				tuple.add(new ArrayList<>());
				for (Expr item : items) {
					tuple = cross(tuple, asSet(item.eval(ctx)));
				}
				return tuple;
			};
		}
		if (token.startsWith("'")) {
			pos++;
			String s = token.substring(1);
			return ctx -> s;
		}
		if (!token.isEmpty() && (Character.isDigit(token.charAt(0)) || token.equals("-"))) {
			pos++;
			boolean negative = token.equals("-");
			double value = Double.parseDouble(negative ? next() : token);
			return ctx -> negative ? -value : value;
		}
		if (!token.startsWith("[") && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("(")) {
			pos++;
			return function(token);
		}
		return path();
	}

	private Expr function(String name) {
		expect("(");
		List<Expr> args = new ArrayList<>();
		if (!peek().equals(")")) {
			do {
				if (peekWord("RECURSIVE") || peekWord("ALL")) {
					String flag = next();
					args.add(ctx -> flag.toUpperCase(Locale.ROOT));
				} else {
					args.add(expression());
				}
			} while (accept(","));
		}
		expect(")");
		String fn = name.toUpperCase(Locale.ROOT);
		switch (fn) {
		case "TM1SUBSETTOSET":
			return ctx -> {
				Hier hier = hierarchy(args.get(0).eval(ctx));
				String subset = text(args.get(1).eval(ctx));
				return model.subset(hier, subset).elements(model).stream().map(Mdx::tuple).collect(java.util.stream.Collectors.toList());
			};
		case "TM1SUBSETALL":
			return ctx -> hierarchy(args.get(0).eval(ctx)).elems.stream().map(Mdx::tuple).collect(java.util.stream.Collectors.toList());
		case "FILTER":
			return ctx -> {
				List<List<Elem>> out = new ArrayList<>();
				for (List<Elem> tuple : asSet(args.get(0).eval(ctx))) {
					Ctx inner = new Ctx();
					inner.current.putAll(ctx.current);
					for (Elem e : tuple) {
						inner.current.put(e.hier, e);
					}
					if (truth(args.get(1).eval(inner))) {
						out.add(tuple);
					}
				}
				return out;
			};
		case "HEAD":
		case "TAIL":
			return ctx -> {
				List<List<Elem>> set = asSet(args.get(0).eval(ctx));
				int n = args.size() > 1 ? (int) number(args.get(1).eval(ctx)) : 1;
				n = Math.max(0, Math.min(n, set.size()));
				return new ArrayList<>(fn.equals("HEAD") ? set.subList(0, n) : set.subList(set.size() - n, set.size()));
			};
		case "DRILLDOWNMEMBER":
		case "TM1DRILLDOWNMEMBER":
			return ctx -> {
				List<List<Elem>> set = asSet(args.get(0).eval(ctx));
				boolean all = args.size() > 1 && "ALL".equals(args.get(1).eval(ctx));
				List<List<Elem>> targets = all ? set : asSet(args.get(1).eval(ctx));
				boolean recursive = fn.equals("TM1DRILLDOWNMEMBER") || args.stream().anyMatch(a -> "RECURSIVE".equals(a.eval(ctx)));
				List<List<Elem>> out = new ArrayList<>();
				for (List<Elem> tuple : set) {
					drill(tuple.get(0), targets, recursive, all, out);
				}
				return out;
			};
		case "DRILLUPMEMBER":
			return ctx -> {
				List<List<Elem>> set = asSet(args.get(0).eval(ctx));
				List<List<Elem>> targets = asSet(args.get(1).eval(ctx));
				List<List<Elem>> out = new ArrayList<>();
				for (List<Elem> tuple : set) {
					boolean below = false;
					for (List<Elem> target : targets) {
						if (isDescendant(tuple.get(0), target.get(0))) {
							below = true;
						}
					}
					if (!below) {
						out.add(tuple);
					}
				}
				return out;
			};
		case "TM1FILTERBYLEVEL":
			return ctx -> {
				List<Double> levels = new ArrayList<>();
				for (int i = 1; i < args.size(); i++) {
					levels.add(number(args.get(i).eval(ctx)));
				}
				List<List<Elem>> out = new ArrayList<>();
				for (List<Elem> tuple : asSet(args.get(0).eval(ctx))) {
					if (levels.contains((double) tuple.get(0).level())) {
						out.add(tuple);
					}
				}
				return out;
			};
		case "EXCEPT":
			return ctx -> {
				List<List<Elem>> out = new ArrayList<>(asSet(args.get(0).eval(ctx)));
				out.removeAll(asSet(args.get(1).eval(ctx)));
				return out;
			};
		case "UNION":
			return ctx -> {
				List<List<Elem>> out = new ArrayList<>(asSet(args.get(0).eval(ctx)));
				for (List<Elem> tuple : asSet(args.get(1).eval(ctx))) {
					if (!out.contains(tuple)) {
						out.add(tuple);
					}
				}
				return out;
			};
		case "CROSSJOIN":
			return ctx -> cross(asSet(args.get(0).eval(ctx)), asSet(args.get(1).eval(ctx)));
		case "INSTR":
			return ctx -> {
				// Only the last two arguments are read, so the optional leading start position
				// that MDX's InStr accepts is ignored here.
				String s1 = text(args.get(args.size() - 2).eval(ctx));
				String s2 = text(args.get(args.size() - 1).eval(ctx));
				return (double) (s1.indexOf(s2) + 1);
			};
		case "LCASE":
			return ctx -> text(args.get(0).eval(ctx)).toLowerCase(Locale.ROOT);
		case "UCASE":
			return ctx -> text(args.get(0).eval(ctx)).toUpperCase(Locale.ROOT);
		// Any function outside this list is refused with an error in this stub, though TM1
		// supports many more MDX functions.
		default:
			throw OData.Error.bad("The MDX function " + name + " is not supported");
		}
	}

	private static void drill(Elem member, List<List<Elem>> targets, boolean recursive, boolean all, List<List<Elem>> out) {
		out.add(tuple(member));
		boolean target = all;
		for (List<Elem> t : targets) {
			if (t.get(0) == member) {
				target = true;
			}
		}
		if (target) {
			for (Elem child : member.children) {
				if (recursive) {
					drill(child, targets, true, true, out);
				} else {
					out.add(tuple(child));
				}
			}
		}
	}

	private static boolean isDescendant(Elem member, Elem ancestor) {
		for (Elem parent : member.parents) {
			if (parent == ancestor || isDescendant(parent, ancestor)) {
				return true;
			}
		}
		return false;
	}

	/** A member path such as [Dim].[Hier].[Element], with .Name, .Children and the like after it. */
	private Expr path() {
		List<String> parts = new ArrayList<>();
		parts.add(next());
		while (peek().equals(".")) {
			pos++;
			parts.add(next());
		}
		Expr base = ctx -> resolve(parts, ctx);
		if (peek().equals("(") && parts.get(parts.size() - 1).equalsIgnoreCase("Properties")) {
			pos++;
			Expr property = expression();
			expect(")");
			List<String> head = parts.subList(0, parts.size() - 1);
			return ctx -> {
				Object member = resolve(head, ctx);
				Elem elem = member(member);
				return elem.hier.dim.attribute(elem.name, text(property.eval(ctx))).getAsString();
			};
		}
		return base;
	}

	private Object resolve(List<String> parts, Ctx ctx) {
		Dim dim = model.dim(name(parts.get(0)));
		Hier hier = dim.main();
		int i = 1;
		if (i < parts.size() && parts.get(i).startsWith("[") && dim.hiers.containsKey(OData.norm(name(parts.get(i))))
				&& (i + 1 < parts.size() || hier.find(name(parts.get(i))) == null)) {
			hier = dim.hier(name(parts.get(i)));
			i++;
		}
		Object value = hier;
		for (; i < parts.size(); i++) {
			String part = parts.get(i);
			if (!part.startsWith("[")) {
				switch (part.toUpperCase(Locale.ROOT)) {
				case "CURRENTMEMBER":
					value = ctx.current.containsKey(hier) ? ctx.current.get(hier) : hier.defaultMember();
					continue;
				case "DEFAULTMEMBER":
					value = hier.defaultMember();
					continue;
				case "MEMBERS":
				case "ALLMEMBERS":
					return hier.elems.stream().map(Mdx::tuple).collect(java.util.stream.Collectors.toList());
				case "CHILDREN":
					return member(value).children.stream().map(Mdx::tuple).collect(java.util.stream.Collectors.toList());
				case "PARENT":
					value = member(value).parents.isEmpty() ? null : member(value).parents.get(0);
					continue;
				case "FIRSTCHILD":
					value = member(value).children.get(0);
					continue;
				case "NAME":
					return member(value).name;
				case "UNIQUENAME":
					return member(value).uniqueName();
				default:
					break;
				}
			}
			String name = name(part);
			Elem elem = hier.find(name);
			if (elem != null) {
				value = elem;
			} else if (dim.attributeName(name) != null) {
				Elem current = value instanceof Elem ? (Elem) value : ctx.current.containsKey(hier) ? ctx.current.get(hier) : hier.defaultMember();
				JsonElement attribute = dim.attribute(current.name, name);
				return attribute.getAsJsonPrimitive().isNumber() ? (Object) attribute.getAsDouble() : attribute.getAsString();
			} else {
				throw OData.Error.bad("Member '" + name + "' of '" + hier.name + "' in dimension '" + dim.name + "' not found");
			}
		}
		return value;
	}

	private static String name(String token) {
		return token.startsWith("[") ? token.substring(1) : token;
	}

	private static List<Elem> tuple(Elem elem) {
		List<Elem> tuple = new ArrayList<>();
		tuple.add(elem);
		return tuple;
	}

	@SuppressWarnings("unchecked")
	List<List<Elem>> asSet(Object value) {
		if (value instanceof List) {
			return (List<List<Elem>>) value;
		}
		if (value instanceof Elem) {
			List<List<Elem>> set = new ArrayList<>();
			set.add(tuple((Elem) value));
			return set;
		}
		if (value instanceof Hier) {
			List<List<Elem>> set = new ArrayList<>();
			set.add(tuple(((Hier) value).defaultMember()));
			return set;
		}
		throw OData.Error.bad("The MDX needs a set here, not " + value);
	}

	private static Elem member(Object value) {
		if (value instanceof Elem) {
			return (Elem) value;
		}
		if (value instanceof Hier) {
			return ((Hier) value).defaultMember();
		}
		throw OData.Error.bad("The MDX needs a member here, not " + value);
	}

	private Hier hierarchy(Object value) {
		if (value instanceof Hier) {
			return (Hier) value;
		}
		if (value instanceof Elem) {
			return ((Elem) value).hier;
		}
		throw OData.Error.bad("The MDX needs a hierarchy here, not " + value);
	}

	private static boolean truth(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Double) {
			return (Double) value != 0;
		}
		return value != null;
	}

	private static String text(Object value) {
		if (value instanceof Elem) {
			return ((Elem) value).name;
		}
		if (value instanceof Double) {
			double d = (Double) value;
			return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
		}
		return String.valueOf(value);
	}

	private static double number(Object value) {
		if (value instanceof Double) {
			return (Double) value;
		}
		return Double.parseDouble(text(value));
	}

	private static boolean compare(String op, Object a, Object b) {
		int c;
		if (a instanceof Double && b instanceof Double) {
			c = Double.compare((Double) a, (Double) b);
		} else {
			c = text(a).compareToIgnoreCase(text(b));
		}
		switch (op) {
		case "=":
			return c == 0;
		case "<>":
			return c != 0;
		case "<":
			return c < 0;
		case ">":
			return c > 0;
		case "<=":
			return c <= 0;
		default:
			return c >= 0;
		}
	}
}
