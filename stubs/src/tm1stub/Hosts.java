/*
 * Part of the STAND-IN process (see Tm1StubServer): the other hosts the program calls, answered as
 * routes of the same server. The page-log endpoint records each log it is sent and lists them on a
 * GET; the web-sheet server's login checks the user against the model and answers a session token.
 * The sign-in services: an OIDC provider (discovery document, an authorization endpoint that signs
 * a user in with Basic credentials and redirects with a code, a token endpoint for the
 * authorization-code and password grants) and a CAM dispatcher whose logon answers a cam_passport
 * cookie. The tokens and passports they hand out are what the TM1 stand-in accepts as Bearer and
 * CAMPassport credentials, for the user they were given to.
 */
package tm1stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import tm1stub.Tm1StubServer.Reply;
import tm1stub.Tm1StubServer.Req;

final class Hosts {

	/** What the sign-in services handed out, to whom: one set for every server of the process. */
	static final Map<String, String> passports = new ConcurrentHashMap<>();
	static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private static final Map<String, String[]> codes = new ConcurrentHashMap<>();

	private Hosts() {
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			form.put(Tm1StubServer.decode(parts[0].replace("+", " ")), parts.length < 2 ? "" : Tm1StubServer.decode(parts[1].replace("+", " ")));
		}
		return form;
	}

	/** The user and password of a Basic authorization, or null. */
	static String[] basic(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return credentials.length == 2 ? credentials : null;
	}

	static Model.User signIn(Model model, String name, String password) {
		Model.User user = model.user(name);
		return user != null && user.password.equals(password) ? user : null;
	}

	/** The OIDC provider: discovery, authorization and token endpoints under /oidc. */
	static Reply oidc(Model model, Req req) {
		String base = "http://" + req.header("Host") + "/oidc";
		switch (req.path.substring("/oidc".length())) {
		case "/.well-known/openid-configuration":
			return Reply.json(200, OData.object("issuer", base, "authorization_endpoint", base + "/authorize", "token_endpoint", base + "/token"));
		case "/authorize":
			String[] credentials = basic(req.header("Authorization"));
			Model.User user = credentials == null ? null : signIn(model, credentials[0], credentials[1]);
			if (user == null) {
				Reply challenge = Reply.json(401, OData.object("error", "login_required"));
				challenge.headers.put("WWW-Authenticate", "Basic realm=\"OIDC\"");
				return challenge;
			}
			String code = UUID.randomUUID().toString();
			// client_id, response_type and scope are ignored, and any redirect_uri is accepted. An
			// OpenID Connect provider requires the first two and checks the redirect URI against
			// the client's registration.
			String redirect = req.query.get("redirect_uri");
			codes.put(code, new String[] { user.name, redirect });
			Reply found = Reply.empty(302);
			found.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
					+ (req.query.containsKey("state") ? "&state=" + req.query.get("state") : ""));
			return found;
		case "/token":
			String[] client = basic(req.header("Authorization"));
			if (client == null || !client[1].equals(model.oidcClients.get(client[0]))) {
				return Reply.json(401, OData.object("error", "invalid_client"));
			}
			Map<String, String> form = form(req.body);
			String granted = null;
			if ("authorization_code".equals(form.get("grant_type"))) {
				// The code is not tied to the client that asked for it; OAuth 2.0 requires a code
				// to be redeemed only by its own client.
				String[] given = codes.remove(String.valueOf(form.get("code")));
				granted = given != null && given[1].equals(form.get("redirect_uri")) ? given[0] : null;
			} else if ("password".equals(form.get("grant_type"))) {
				Model.User signedIn = signIn(model, form.get("username"), form.get("password"));
				granted = signedIn == null ? null : signedIn.name;
			}
			if (granted == null) {
				return Reply.json(400, OData.object("error", "invalid_grant"));
			}
			String token = UUID.randomUUID().toString();
			accessTokens.put(token, granted);
			// The id_token is a random UUID, not the signed JWT that OpenID Connect requires.
			return Reply.json(200, OData.object("access_token", token, "id_token", UUID.randomUUID().toString(), "token_type", "Bearer",
					"expires_in", 3600));
		default:
			throw OData.Error.notFound("Resource '" + req.path + "'");
		}
	}

	/** The CAM dispatcher's logon: a namespace, user and password as form fields; a cam_passport cookie. */
	static Reply camLogon(Model model, Req req) {
		Map<String, String> form = form(req.body);
		Model.User user = signIn(model, form.get("CAMUsername"), form.get("CAMPassword"));
		if (!"logonAs".equals(form.get("h_CAM_action")) || !model.camNamespaces.contains(form.get("CAMNamespace")) || user == null) {
			return Reply.text(403, "The logon was refused");
		}
		String passport = UUID.randomUUID().toString().replace("-", "");
		passports.put(passport, user.name);
		Reply reply = Reply.text(200, "Logged on as " + user.name);
		reply.headers.put("Set-Cookie", "cam_passport=" + passport + "; Path=/");
		return reply;
	}

	/** POST records the log with the id it was sent under; GET lists the logs received. */
	static Reply pageLog(JsonArray received, Req req) {
		if (req.method.equals("GET")) {
			return Reply.json(200, OData.object("value", received));
		}
		JsonElement body = JsonParser.parseString(req.body);
		received.add(OData.object("path", req.path, "id", req.query.get("id"), "log", body));
		return Reply.empty(200);
	}

	/** The web-sheet login: admin host, server name, user and password as form parameters. */
	static Reply webSheetLogin(Model model, Req req) {
		Map<String, String> form = form(req.body);
		Model.User user = model.user(form.get("param2"));
		if (!model.adminHost.equalsIgnoreCase(form.get("param0")) || !model.serverName.equalsIgnoreCase(form.get("param1"))) {
			throw OData.Error.notFound("Server '" + form.get("param1") + "' on '" + form.get("param0") + "'");
		}
		if (user == null || !user.password.equals(form.get("param3"))) {
			throw new OData.Error(401, "401", "Invalid user name or password");
		}
		return Reply.json(200, OData.object("reply", OData.object("adminHost", model.adminHost, "tm1Server", model.serverName,
				"username", user.name, "sessionToken", UUID.randomUUID().toString(), "tm1SessionId", UUID.randomUUID().toString())));
	}
}
