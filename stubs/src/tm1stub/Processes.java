/*
 * Part of the STAND-IN for the TM1 server (see Tm1StubServer): processes, chores and sandboxes. A
 * process of the model writes one cell, its coordinates and value given by its parameters; a run
 * whose parameters name no element fails and leaves an error log. A chore runs its tasks'
 * processes in turn. A sandbox holds written values apart from the base until it is published or
 * its changes are discarded.
 */
package tm1stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tm1stub.Model.Cube;
import tm1stub.Model.Elem;
import tm1stub.OData.Node;

final class Processes {

	private Processes() {
	}

	/** A process: its parameters with their defaults, and the cell it writes. */
	static final class Process extends Node {
		final String name;
		final JsonArray parameters;
		final JsonObject writes;

		Process(JsonObject o) {
			name = o.get("name").getAsString();
			parameters = o.getAsJsonArray("parameters");
			writes = o.getAsJsonObject("writes");
		}

		@Override
		JsonObject props() {
			// HasSecurityAccess is always false in this stub, whereas TM1 reports the setting
			// stored with each process.
			return OData.object("Name", name, "HasSecurityAccess", false, "Parameters", parameters);
		}

		/** Runs with the given parameter values over the defaults; answers the error text of a failed run, or null. */
		String run(Model model, JsonArray given) {
			Map<String, String> values = new LinkedHashMap<>();
			for (JsonElement p : parameters) {
				values.put(OData.norm(p.getAsJsonObject().get("Name").getAsString()), p.getAsJsonObject().get("Value").getAsString());
			}
			if (given != null) {
				for (JsonElement p : given) {
					JsonObject o = p.getAsJsonObject();
					values.put(OData.norm(o.get("Name").getAsString()), o.get("Value").getAsString());
				}
			}
			Cube cube = model.cube(writes.get("cube").getAsString());
			List<Elem> tuple = new ArrayList<>();
			JsonArray coordinates = writes.getAsJsonArray("tuple");
			for (int i = 0; i < coordinates.size(); i++) {
				String element = substitute(coordinates.get(i).getAsString(), values);
				Elem elem = cube.dims.get(i).main().find(element);
				if (elem == null) {
					return "Error: Data procedure line (1): Element \"" + element + "\" not found in dimension \"" + cube.dims.get(i).name + "\"";
				}
				tuple.add(elem);
			}
			String value = substitute(writes.get("value").getAsString(), values);
			try {
				cube.write(tuple, new JsonPrimitive(value), model.sandbox);
			} catch (OData.Error | NumberFormatException e) {
				return "Error: Data procedure line (1): " + e.getMessage();
			}
			return null;
		}

		private static String substitute(String text, Map<String, String> values) {
			for (Map.Entry<String, String> value : values.entrySet()) {
				text = text.replaceAll("(?i)\\{" + value.getKey() + "\\}", java.util.regex.Matcher.quoteReplacement(value.getValue()));
			}
			return text;
		}

		/** tm1.Execute answers nothing or an error; tm1.ExecuteWithReturn answers the status and the error log. */
		@Override
		JsonElement action(Tm1StubServer.Req req, String action) {
			boolean withReturn = OData.same(action, "tm1.ExecuteWithReturn");
			if (!withReturn && !OData.same(action, "tm1.Execute")) {
				return super.action(req, action);
			}
			Model model = Model.current;
			JsonElement body = req.jsonElement();
			JsonArray given = body != null && body.isJsonObject() && body.getAsJsonObject().has("Parameters")
					? body.getAsJsonObject().getAsJsonArray("Parameters") : null;
			String error = run(model, given);
			if (!withReturn) {
				if (error != null) {
					throw new OData.Error(400, "400", "Process '" + name + "' aborted. " + error);
				}
				return null;
			}
			Node result = new OData.Plain(OData.object("ProcessExecuteStatusCode", error == null ? "CompletedSuccessfully" : "Aborted"));
			if (error != null) {
				String file = "TM1ProcessError_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + (model.nextId++) + "_"
						+ name.replace(" ", "") + ".log";
				model.errorLogs.put(file, error);
				((OData.Plain) result).with("ErrorLogFile", new OData.Plain(OData.object("Filename", file)));
			}
			return OData.render(result, OData.Query.parse(req.query));
		}
	}

	/** An error log a failed process run wrote; its Content is the text. */
	static Node errorLog(String name, String text) {
		return new OData.Plain(OData.object("Filename", name)) {
			@Override
			String key() {
				return name;
			}
		}.with("Content", text);
	}

	/** A chore: its schedule and its tasks, each a process with parameter values. */
	static final class Chore extends Node {
		final String name;
		final JsonObject schedule;
		final List<Node> tasks = new ArrayList<>();

		Chore(Model model, JsonObject o) {
			name = o.get("name").getAsString();
			// DSTSensitive and ExecutionMode are fixed here whatever the model file gives, whereas
			// TM1 reports each chore's own settings.
			schedule = OData.object("StartTime", o.get("startTime").getAsString(), "DSTSensitive", false, "Active",
					o.get("active").getAsBoolean(), "ExecutionMode", "SingleCommit", "Frequency", o.get("frequency").getAsString());
			for (JsonElement t : o.getAsJsonArray("tasks")) {
				JsonObject to = t.getAsJsonObject();
				tasks.add(new Task(this, tasks.size(), model.process(to.get("process").getAsString()), to.getAsJsonArray("parameters")));
			}
		}

		@Override
		JsonObject props() {
			JsonObject props = OData.object("Name", name);
			for (Map.Entry<String, JsonElement> e : schedule.entrySet()) {
				props.add(e.getKey(), e.getValue());
			}
			return props;
		}

		@Override
		Object nav(String nav) {
			return OData.same(nav, "Tasks") ? tasks : null;
		}

		/** tm1.Execute runs each task's process in turn and stops at the first that fails. */
		@Override
		JsonElement action(Tm1StubServer.Req req, String action) {
			if (!OData.same(action, "tm1.Execute")) {
				return super.action(req, action);
			}
			for (Node node : tasks) {
				Task task = (Task) node;
				String error = task.process.run(Model.current, task.parameters);
				if (error != null) {
					throw new OData.Error(400, "400", "Chore '" + name + "' step " + task.step + " (" + task.process.name + ") aborted. " + error);
				}
			}
			return null;
		}
	}

	/** A step of a chore. */
	static final class Task extends Node {
		final Chore chore;
		final int step;
		Process process;
		JsonArray parameters;

		Task(Chore chore, int step, Process process, JsonArray parameters) {
			this.chore = chore;
			this.step = step;
			this.process = process;
			this.parameters = parameters;
		}

		@Override
		String key() {
			return String.valueOf(step);
		}

		/** The links to the process and the chore are sent whatever the metadata asked for. */
		@Override
		JsonObject props() {
			return OData.object("Step", step, "Parameters", parameters, "Process@odata.navigationLink",
					"Processes('" + Tm1StubServer.encodeKey(process.name) + "')", "Chore@odata.navigationLink",
					"Chores('" + Tm1StubServer.encodeKey(chore.name) + "')");
		}

		@Override
		Object nav(String nav) {
			if (OData.same(nav, "Process")) {
				return process;
			}
			return OData.same(nav, "Chore") ? chore : null;
		}

		@Override
		void patch(Tm1StubServer.Req req, JsonObject body) {
			if (body.has("Process@odata.bind")) {
				process = Model.current.process(Tm1StubServer.keys(body.get("Process@odata.bind").getAsString()).get(0));
			}
			if (body.has("Parameters")) {
				parameters = body.getAsJsonArray("Parameters");
			}
		}
	}

	/** A sandbox: the values written in it are kept by each cube apart from the base values. */
	static final class Sandbox extends Node {
		final String name;

		Sandbox(String name) {
			this.name = name;
		}

		@Override
		JsonObject props() {
			// The loaded, active and queued states are fixed in this stub, whereas TM1 reports the
			// actual state of each sandbox.
			return OData.object("Name", name, "IsLoaded", true, "IsActive", false, "IsQueued", false);
		}

		/** tm1.Publish writes the sandbox's values into the base; both it and tm1.DiscardChanges then empty the sandbox. */
		@Override
		JsonElement action(Tm1StubServer.Req req, String action) {
			boolean publish = OData.same(action, "tm1.Publish");
			if (!publish && !OData.same(action, "tm1.DiscardChanges")) {
				return super.action(req, action);
			}
			for (Cube cube : Model.current.cubes.values()) {
				Map<String, JsonPrimitive> own = cube.sandboxCells.remove(OData.norm(name));
				if (publish && own != null) {
					cube.cells.putAll(own);
				}
			}
			return null;
		}

		@Override
		void delete(Tm1StubServer.Req req) {
			for (Cube cube : Model.current.cubes.values()) {
				cube.sandboxCells.remove(OData.norm(name));
			}
			Model.current.sandboxes.remove(OData.norm(name));
		}
	}
}
