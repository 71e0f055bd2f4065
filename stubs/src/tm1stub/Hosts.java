/*
 * Part of the STAND-IN process (see Tm1StubServer): the other hosts the program calls, answered as
 * routes of the same server. The page-log endpoint records each log it is sent and lists them on a
 * GET; the web-sheet server's login checks the user against the model and answers a session token.
 */
package tm1stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import tm1stub.Tm1StubServer.Reply;
import tm1stub.Tm1StubServer.Req;

final class Hosts {

	private Hosts() {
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
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : req.body.split("&")) {
			String[] parts = pair.split("=", 2);
			form.put(Tm1StubServer.decode(parts[0].replace("+", " ")), parts.length < 2 ? "" : Tm1StubServer.decode(parts[1].replace("+", " ")));
		}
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
