/*
 * STAND-IN for the TM1 server, which cannot be had here. A small HTTP server (the JDK's
 * com.sun.net.httpserver) that answers the REST API calls the program makes under /api/v1 from a
 * model loaded from a JSON file (stubs/model.json unless another is named) and from what was
 * written to it since. It logs users in with Basic authentication against the model's users and
 * keeps their sessions by the TM1SessionId cookie; it also accepts CAMNamespace credentials and
 * the CAM passports and OIDC access tokens of the sign-in stand-ins. Hosts.java adds the routes of
 * the page-log endpoint, the web-sheet server's login and those sign-in services.
 *
 * Run alone: java tm1stub.Tm1StubServer [port (8010)] [model file (stubs/model.json)]
 */
package tm1stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import tm1stub.Model.User;
import tm1stub.OData.Node;

public final class Tm1StubServer {

	static final String COOKIE = "TM1SessionId";
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	final Model model;
	private final Map<String, User> sessions = new ConcurrentHashMap<>();
	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	private final JsonArray pageLogs = new JsonArray();

	public Tm1StubServer(Model model) {
		this.model = model;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8010;
		String file = args.length > 1 ? args[1] : "stubs/model.json";
		Tm1StubServer stub = new Tm1StubServer(Model.load(Paths.get(file)));
		System.out.println("TM1 stand-in for " + file + " on http://localhost:" + stub.start(port));
	}

	/** Starts on the port (0 for a free one) of the loopback address, and answers the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** One request, as the handlers see it. */
	static final class Req {
		String method;
		String path;
		List<String> segments = new ArrayList<>();
		Map<String, String> query = new LinkedHashMap<>();
		Map<String, List<String>> headers;
		String body;
		User user;
		String session;

		String header(String name) {
			for (Map.Entry<String, List<String>> h : headers.entrySet()) {
				if (h.getKey() != null && h.getKey().equalsIgnoreCase(name) && !h.getValue().isEmpty()) {
					return h.getValue().get(0);
				}
			}
			return null;
		}

		JsonObject json() {
			JsonElement json = body == null || body.isEmpty() ? null : JsonParser.parseString(body);
			return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
		}

		JsonElement jsonElement() {
			return body == null || body.isEmpty() ? null : JsonParser.parseString(body);
		}

		/** The sandbox a request names with !sandbox=, or null for the base data. */
		String sandbox() {
			String sandbox = query.get("!sandbox");
			return sandbox == null || sandbox.isEmpty() ? null : sandbox;
		}
	}

	/** What a handler answers: a status, headers and a body. */
	static final class Reply {
		int status = 200;
		String contentType = "application/json; charset=utf-8";
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];

		static Reply json(int status, JsonElement json) {
			Reply reply = new Reply();
			reply.status = status;
			reply.body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
			return reply;
		}

		static Reply text(int status, String text) {
			Reply reply = new Reply();
			reply.status = status;
			reply.contentType = "text/plain; charset=utf-8";
			reply.body = text.getBytes(StandardCharsets.UTF_8);
			return reply;
		}

		static Reply empty(int status) {
			Reply reply = new Reply();
			reply.status = status;
			return reply;
		}
	}

	/** The page logs the page-log route has received. */
	public JsonArray pageLogs() {
		synchronized (Model.class) {
			return pageLogs.deepCopy();
		}
	}

	/** How many requests the server has received. */
	public int requests() {
		return requests.get();
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		Reply reply;
		try {
			Req req = read(exchange);
			// one request at a time, over every stand-in of this process
			synchronized (Model.class) {
				Model.current = model;
				model.user = null;
				model.sandbox = req.sandbox();
				reply = route(req);
			}
		} catch (OData.Error e) {
			reply = Reply.json(e.status, e.json());
			if (e.status == 401) {
				reply.headers.put("WWW-Authenticate", challenge(exchange));
				if (model.authentication.contains("Negotiate")) {
					// the session that a Negotiate handshake goes on in
					reply.headers.put("Set-Cookie", COOKIE + "=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/api/; HttpOnly");
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.json(500, new OData.Error(500, "500", String.valueOf(e)).json());
		}
		for (Map.Entry<String, String> header : reply.headers.entrySet()) {
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) {
			// the connection ends with this reply, and the client is told so
			exchange.getResponseHeaders().set("Connection", "close");
		}
		if (reply.status == 204 || reply.body.length == 0) {
			exchange.sendResponseHeaders(reply.status, -1);
		} else {
			exchange.sendResponseHeaders(reply.status, reply.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		}
		exchange.close();
	}

	private static Req read(HttpExchange exchange) throws IOException {
		Req req = new Req();
		req.method = exchange.getRequestMethod().toUpperCase();
		req.headers = exchange.getRequestHeaders();
		req.path = exchange.getRequestURI().getRawPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : OData.split(rawQuery, '&')) {
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				if (!name.equals("_t")) {
					req.query.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
		try (InputStream in = exchange.getRequestBody()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			req.body = bytes.toString(StandardCharsets.UTF_8);
		}
		return req;
	}

	/** Percent-decoding that leaves '+' as it is. */
	static String decode(String text) {
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private Reply route(Req req) {
		if (req.path.startsWith("/api/v1/")) {
			for (String segment : req.path.substring("/api/v1/".length()).split("/")) {
				if (!segment.isEmpty()) {
					req.segments.add(decode(segment));
				}
			}
			authenticate(req);
			if (req.sandbox() != null && !model.sandboxes.containsKey(OData.norm(req.sandbox()))) {
				throw OData.Error.notFound("Sandbox '" + req.sandbox() + "'");
			}
			return odata(req);
		}
		if (req.path.equals("/api/logout")) {
			String session = cookie(req);
			if (session == null || sessions.remove(session) == null) {
				throw new OData.Error(401, "401", "No active session");
			}
			return Reply.empty(204);
		}
		if (req.path.endsWith("/canvaslog")) {
			return Hosts.pageLog(pageLogs, req);
		}
		if (req.path.equals("/dwrx/jsonp/TM1Service/login") && req.method.equals("POST")) {
			return Hosts.webSheetLogin(model, req);
		}
		if (req.path.startsWith("/oidc/")) {
			return Hosts.oidc(model, req);
		}
		if (req.path.equals("/cam") && req.method.equals("POST")) {
			return Hosts.camLogon(model, req);
		}
		throw OData.Error.notFound("Resource '" + req.path + "'");
	}

	/**
	 * Finds the caller: credentials in the Authorization header open a new session, given by a
	 * TM1SessionId cookie; otherwise the cookie must name an open session.
	 */
	private void authenticate(Req req) {
		String authorization = req.header("Authorization");
		String scheme = authorization == null ? "" : authorization.split(" ", 2)[0];
		if (scheme.equals("Basic") || scheme.equals("CAMNamespace") || scheme.equals("CAMPassport") || scheme.equals("Bearer")) {
			String value = authorization.substring(scheme.length()).trim();
			User user = null;
			if (scheme.equals("CAMPassport") || scheme.equals("Bearer")) {
				// handed out by the sign-in services of this process
				String name = (scheme.equals("Bearer") ? Hosts.accessTokens : Hosts.passports).get(value);
				user = name == null ? null : model.user(name);
			} else {
				boolean namespaced = scheme.equals("CAMNamespace");
				String[] credentials = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8).split(":", namespaced ? 3 : 2);
				if (credentials.length == (namespaced ? 3 : 2) && (!namespaced || model.camNamespaces.contains(credentials[2]))) {
					user = Hosts.signIn(model, credentials[0], credentials[1]);
				}
			}
			if (user == null) {
				throw new OData.Error(401, "401", "Invalid user name or password");
			}
			req.user = user;
			req.session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(req.session, user);
			model.user = user.name;
			return;
		}
		String session = cookie(req);
		if (session != null && sessions.containsKey(session)) {
			req.user = sessions.get(session);
			req.session = session;
			model.user = req.user.name;
			return;
		}
		throw new OData.Error(401, "401", "Unauthorized: no credentials and no open session");
	}

	private static String cookie(Req req) {
		List<String> cookies = new ArrayList<>();
		for (Map.Entry<String, List<String>> h : req.headers.entrySet()) {
			if ("Cookie".equalsIgnoreCase(h.getKey())) {
				cookies.addAll(h.getValue());
			}
		}
		for (String header : cookies) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE)) {
					return pair[1];
				}
			}
		}
		return null;
	}

	/** The WWW-Authenticate challenge naming every scheme the model accepts. */
	private String challenge(HttpExchange exchange) {
		List<String> schemes = new ArrayList<>();
		for (String scheme : model.authentication) {
			schemes.add(scheme.equals("Basic") ? "Basic realm=\"TM1\"" : scheme);
		}
		return String.join(", ", schemes);
	}

	/** Answers an OData request by walking from the service root along the path. */
	private Reply odata(Req req) {
		Reply reply = answer(req);
		if (req.header("Authorization") != null && req.session != null) {
			reply.headers.put("Set-Cookie", COOKIE + "=" + req.session + "; Path=/api/; HttpOnly");
		}
		return reply;
	}

	private Reply answer(Req req) {
		Object current = new Root(req);
		List<String> segments = req.segments;
		for (int i = 0; i < segments.size(); i++) {
			String segment = segments.get(i);
			boolean last = i == segments.size() - 1;
			int open = segment.indexOf('(');
			String name = open < 0 ? segment : segment.substring(0, open);
			String key = open < 0 ? null : unquote(segment.substring(open + 1, segment.lastIndexOf(')')));
			Node node = (Node) current;
			Object nav = node.nav(name);
			if (nav == null && name.startsWith("tm1.") && (!last || req.method.equals("GET"))) {
				// a type cast such as tm1.NativeView: the entity stays as it is
				continue;
			}
			if (last && key == null && !req.method.equals("GET") && (nav == null || nav instanceof List)) {
				if (req.method.equals("POST") && nav instanceof List) {
					Node created = node.create(req, name, req.json());
					return Reply.json(201, OData.render(created, OData.Query.parse(req.query)));
				}
				if (req.method.equals("POST")) {
					JsonElement result = node.action(req, name);
					return result == null ? Reply.empty(204) : Reply.json(200, result);
				}
			}
			if (nav == null) {
				JsonElement prop = property(node, name);
				if (prop == null || key != null) {
					throw OData.Error.notFound("Resource '" + name + "'");
				}
				return prop.isJsonObject() ? Reply.json(200, prop) : Reply.json(200, OData.object("value", prop));
			}
			if (nav instanceof String) {
				return Reply.text(200, (String) nav);
			}
			if (key != null) {
				nav = OData.find(OData.asList(nav), key, name);
			}
			current = nav;
		}
		return entity(req, current);
	}

	/** GET, PATCH or DELETE on the entity or collection a path ends at. */
	private Reply entity(Req req, Object target) {
		OData.Query query = OData.Query.parse(req.query);
		switch (req.method) {
		case "GET":
			JsonObject out = target instanceof List ? OData.object("value", OData.renderAll(OData.filter(OData.asList(target), query), query))
					: OData.render((Node) target, query);
			if (metadata(req)) {
				JsonObject withContext = OData.object("@odata.context", "$metadata#" + req.segments.get(0).replaceAll("\\(.*", ""));
				for (Map.Entry<String, JsonElement> e : out.entrySet()) {
					withContext.add(e.getKey(), e.getValue());
				}
				out = withContext;
			}
			return Reply.json(200, out);
		case "PATCH":
			((Node) target).patch(req, req.json());
			return Reply.empty(204);
		case "DELETE":
			((Node) target).delete(req);
			return Reply.empty(204);
		default:
			throw new OData.Error(405, "405", req.method + " is not allowed here");
		}
	}

	/** Whether one of the request's Accept headers asks for the minimal metadata, with the context of each reply. */
	private static boolean metadata(Req req) {
		for (Map.Entry<String, List<String>> h : req.headers.entrySet()) {
			if ("Accept".equalsIgnoreCase(h.getKey())) {
				for (String value : h.getValue()) {
					if (value.replace(" ", "").contains("odata.metadata=minimal")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static JsonElement property(Node node, String name) {
		for (Map.Entry<String, JsonElement> prop : node.props().entrySet()) {
			if (OData.same(prop.getKey(), name)) {
				return prop.getValue();
			}
		}
		return null;
	}

	/** A name as it stands in the key of a navigation link. */
	static String encodeKey(String name) {
		return name.replace("'", "''").replace(" ", "%20");
	}

	/** A key as written in the path: 'text' with doubled quotes, or a bare number. */
	static String unquote(String key) {
		key = key.trim();
		if (key.startsWith("'") && key.endsWith("'") && key.length() >= 2) {
			return key.substring(1, key.length() - 1).replace("''", "'");
		}
		return key;
	}

	/** The service root: the collections and singletons of the API, seen by the calling user. */
	final class Root extends Node {
		private final Req req;

		Root(Req req) {
			this.req = req;
		}

		@Override
		JsonObject props() {
			return new JsonObject();
		}

		@Override
		Object nav(String name) {
			switch (OData.norm(name)) {
			case "configuration":
				// IntegratedSecurityMode is always 1 in this stub, whatever schemes the model
				// accepts, whereas TM1 reports the mode it is configured with.
				return new OData.Plain(OData.object("ServerName", model.serverName, "AdminHost", model.adminHost,
						"ProductVersion", model.version, "PortNumber", server.getAddress().getPort(),
						"IntegratedSecurityMode", 1));
			case "activeuser":
				return req.user.node();
			case "activesession":
				return new ActiveSession(req);
			case "cubes":
				return model.allCubes();
			case "dimensions":
				return model.allDims();
			case "cellsets":
				return new ArrayList<Node>(model.cellsets.values());
			case "contents":
				return model.contents;
			case "processes":
				return new ArrayList<Node>(model.processes.values());
			case "chores":
				return new ArrayList<Node>(model.chores.values());
			case "sandboxes":
				return new ArrayList<Node>(model.sandboxes.values());
			case "errorlogfiles":
				List<Node> logs = new ArrayList<>();
				for (Map.Entry<String, String> log : model.errorLogs.entrySet()) {
					logs.add(Processes.errorLog(log.getKey(), log.getValue()));
				}
				return logs;
			case "annotations":
				List<Node> annotations = new ArrayList<>();
				for (Model.Cube cube : model.cubes.values()) {
					annotations.addAll(cube.annotations);
				}
				return annotations;
			case "applicationcontextfacets":
				List<Node> facets = new ArrayList<>();
				facets.add(new CubesFacet());
				return facets;
			default:
				return null;
			}
		}

		@Override
		Node create(Req r, String collection, JsonObject body) {
			if (OData.same(collection, "Sandboxes")) {
				String name = body.get("Name").getAsString();
				if (model.sandboxes.containsKey(OData.norm(name))) {
					throw new OData.Error(400, "400", "Sandbox '" + name + "' already exists");
				}
				Processes.Sandbox sandbox = new Processes.Sandbox(name);
				model.sandboxes.put(OData.norm(name), sandbox);
				return sandbox;
			}
			if (!OData.same(collection, "Annotations")) {
				return super.create(r, collection, body);
			}
			return CellDetail.annotate(model, body);
		}

		@Override
		JsonElement action(Req r, String name) {
			switch (OData.norm(name)) {
			case "executemdx":
				return Cells.answer(model, Mdx.query(model, mdx(r)), r);
			case "executemdxsetexpression":
				return OData.render(Cells.set(Mdx.set(model, mdx(r))), OData.Query.parse(r.query));
			default:
				return super.action(r, name);
			}
		}
	}

	private static String mdx(Req req) {
		JsonObject body = req.json();
		if (!body.has("MDX") || body.get("MDX").isJsonNull()) {
			throw OData.Error.bad("No MDX given");
		}
		return body.get("MDX").getAsString();
	}

	/** The keys of an entity path such as Dimensions('d')/Hierarchies('h')/Subsets('s'). */
	static List<String> keys(String path) {
		List<String> keys = new ArrayList<>();
		for (String segment : path.split("/")) {
			int open = segment.indexOf('(');
			if (open > 0) {
				keys.add(unquote(segment.substring(open + 1, segment.lastIndexOf(')'))));
			}
		}
		return keys;
	}

	/** The }Cubes application context facet: its values are the cubes that can take comments. */
	final class CubesFacet extends Node {
		@Override
		JsonObject props() {
			return OData.object("Name", "}Cubes");
		}

		@Override
		Object nav(String name) {
			if (!OData.same(name, "Values")) {
				return null;
			}
			List<Node> values = new ArrayList<>();
			for (String cube : model.facetCubes) {
				values.add(new OData.Plain(OData.object("Name", model.cube(cube).name)));
			}
			return values;
		}

		@Override
		Node create(Req r, String collection, JsonObject body) {
			Model.Cube cube = model.cube(body.get("Name").getAsString());
			model.facetCubes.add(OData.norm(cube.name));
			return new OData.Plain(OData.object("Name", cube.name));
		}
	}

	/** The caller's session, which tm1.Close ends. */
	final class ActiveSession extends Node {
		private final Req req;

		ActiveSession(Req req) {
			this.req = req;
		}

		@Override
		JsonObject props() {
			return OData.object("ID", req.session, "Active", true);
		}

		@Override
		JsonElement action(Req r, String name) {
			if (!OData.same(name, "tm1.Close")) {
				return super.action(r, name);
			}
			sessions.remove(req.session);
			return null;
		}
	}
}
