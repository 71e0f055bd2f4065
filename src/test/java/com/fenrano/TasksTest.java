/*
 * Drives scheduled report tasks end to end against the running test server: each test saves a task
 * through the admin console, runs it, and then watches what it produced. The effects are observed
 * as cube values read back from dev, mails caught by the shared GreenMail server, PDF files under
 * WEB-INF/print, and new lines in the application log. The static helpers build each task's JSON
 * by string concatenation, and the tests feed that JSON to the tasks and scheduler endpoints.
 * Tests that change a setting put the old value back in a finally block, so later tests see the
 * original settings.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scheduled report tasks run by Quartz through ReportPrintJob, which calls this app back at the task's address. */
class TasksTest {

	/**
	 * Shared by every test; mail() starts it once and points the app's SMTP settings at it, so all
	 * tasks here mail into it.
	 */
	static GreenMail mail;
	/**
	 * Admin session on dev used by units and waitFor; it is replaced after the restart in
	 * activeTasksOnDiskAreScheduledAtStartUp.
	 */
	static Client user;

	@BeforeAll
	static void start() throws Exception {
		mail = TestServer.mail();
		user = TestServer.admin("dev");
	}

	/** A task file's content: weekday mornings, this app as its address, admin's credentials for dev. */
	static String task(String id, boolean active, String cron, String tasks) {
		// The app listens on a free port, so the task's address must carry the port actually bound
		// for the job to call this app back.
		int port = URI.create(TestServer.url("/")).getPort();
		// The trigger id is the task id plus "-t1", which is why the scheduler reports job ids
		// such as "daily--daily-t1". The credential carries both a plain password and a prebuilt
		// authorization value.
		return "{\"id\":\"" + id + "\",\"name\":\"Task " + id + "\",\"active\":" + active + ",\"triggers\":[{\"id\":\"" + id
				+ "-t1\",\"cron\":\"" + cron + "\"}],\"appBaseUrl\":{\"protocol\":\"http\",\"host\":\"127.0.0.1\",\"port\":\"" + port + "\"},"
				+ "\"credentials\":[{\"instance\":\"dev\",\"userName\":\"admin\",\"password\":\"apple\",\"encryptedCredential\":\"Basic YWRtaW46YXBwbGU=\"}],"
				+ "\"tasks\":[" + tasks + "]}";
	}

	/**
	 * The email argument is raw JSON spliced in as is, and attachments and bursts are comma-joined
	 * JSON fragments; an empty string gives an empty array.
	 */
	static String report(String name, String email, String attachments, String bursts) {
		return "{\"name\":\"" + name + "\",\"type\":\"report\",\"instance\":\"dev\",\"active\":true,\"email\":" + email + ",\"attachments\":["
				+ attachments + "],\"burstTypes\":[" + bursts + "]}";
	}

	/**
	 * Every attachment is a landscape A4 PDF of a page of this app.
	 */
	static String attachment(String name, String page) {
		return "{\"name\":\"" + name + "\",\"url\":\"" + TestServer.url(page) + "\",\"orientation\":\"LANDSCAPE\",\"pageSize\":\"A4\",\"outputType\":\"pdf\"}";
	}

	/**
	 * The region goes in as a string and the units as a bare number, so pUnits reaches the process
	 * as a numeric parameter.
	 */
	static String process(String region, int units) {
		return "{\"name\":\"Load Units\",\"type\":\"process\",\"instance\":\"dev\",\"active\":true,"
				+ "\"parameters\":[{\"name\":\"pRegion\",\"value\":\"" + region + "\"},{\"name\":\"pUnits\",\"value\":" + units + "}]}";
	}

	/**
	 * Reads the Jun Road Bike Units cell of Sales for one region through dev.
	 */
	static double units(String region) throws Exception {
		JsonElement value = Client.json(user.get("/api/dbr/dev/Sales/" + region + ",Road%20Bike,Jun,Units")).getAsJsonObject().get("Value");
		// An empty cell comes back as JSON null and counts as 0, so waiting for a value never
		// throws on a cell that is still empty.
		return value.isJsonNull() ? 0 : value.getAsDouble();
	}

	static void waitFor(String region, double expected) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, then asserts once more so that a
		// timeout reports the last value seen.
		for (int i = 0; i < 300 && units(region) != expected; i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, units(region));
	}

	@Test
	void runATaskThatMailsAndSavesReportsAndRunsProcessAndChore() throws Exception {
		Client admin = AdminConsoleTest.admin();
		// Posted before the task is saved; the check after the run expects 8 in this cell from the
		// chore.
		user.post("/api/dbs/dev/0/Sales/USA,Road%20Bike,Jun,Units", "{}");
		String mailed = report("Sales", "{\"to\":\"boss@example.com\",\"subject\":\"Sales\",\"body\":\"<p>Attached</p>\",\"reportAction\":1}",
				attachment("sales", "/index") + "," + attachment("sales-chart", "/index"), "");
		String saved = report("Archive", "{\"reportAction\":2,\"outputRelativeDir\":\"reports\",\"appendTimestamp\":true,\"appendedTimeFormat\":\"yyyy\"}",
				attachment("archive", "/index"), "");
		String chore = "{\"name\":\"Nightly\",\"type\":\"chore\",\"instance\":\"dev\",\"active\":true,\"chore\":{\"Name\":\"Nightly\"}}";
		// One task carries four subtasks: a mailed report, a saved report, a chore and a process
		// that puts 31 into Canada.
		assertEquals(200, admin.post("/api/admin/tasks", task("daily", true, "0 0 6 ? * MON-FRI", mailed + "," + saved + "," + chore + "," + process("Canada", 31))).statusCode());

		JsonObject stored = Client.json(admin.get("/api/admin/tasks/daily")).getAsJsonObject();
		JsonObject credential = stored.getAsJsonArray("credentials").get(0).getAsJsonObject();
		// The stored password is not kept as sent but gains an "@@" prefix, while
		// encryptedCredential is kept unchanged.
		assertTrue(credential.get("password").getAsString().startsWith("@@"));
		assertEquals("Basic YWRtaW46YXBwbGU=", credential.get("encryptedCredential").getAsString());
		assertTrue(admin.get("/api/admin/tasks").body().contains("\"id\":\"daily\""));

		JsonObject run = Client.json(admin.post("/api/admin/tasks/daily/run", null)).getAsJsonObject();
		// The run id joins the task id and its trigger id with "--".
		assertEquals("daily--daily-t1", run.get("jobRunId").getAsString());
		assertEquals("daily", Client.json(admin.get("/api/admin/tasks/daily/status")).getAsJsonObject().get("jobId").getAsString());

		// The run is asynchronous, so the process's cell value is awaited before any other result
		// is checked.
		waitFor("Canada", 31);
		assertEquals(8, units("USA"), "the chore's processes ran");
		MimeMessage sent = mail.getReceivedMessagesForDomain("boss@example.com")[0];
		assertEquals("Sales", sent.getSubject());
		String body = GreenMailUtil.getBody(sent);
		assertTrue(body.contains("filename=sales") && body.contains("JVBERi0"), "the PDF is attached");
		// Both attachments print /index, yet the mail must hold exactly two attachment parts, one
		// for each attachment entry.
		assertEquals(2, StringUtils.countMatches(body, "Content-Disposition: attachment"), "each attachment once, also two of one page");
		// With appendTimestamp and format "yyyy", the year is appended to outputRelativeDir with a
		// hyphen, so the file lands in reports-<current year>. ISO-8859-1 maps each byte to one
		// char, so the PDF header reads back exactly.
		assertTrue(FileUtils.readFileToString(TestServer.file("WEB-INF/print/reports-" + Year.now() + "/archive.pdf"), "ISO-8859-1").startsWith("%PDF"));

		assertEquals(200, admin.post("/api/admin/tasks/daily/delete", null).statusCode());
		assertFalse(admin.get("/api/admin/tasks").body().contains("\"id\":\"daily\""));
		// Deleting a task that no longer exists answers 500.
		assertEquals(500, admin.post("/api/admin/tasks/daily/delete", null).statusCode());
	}

	@Test
	void burstingSendsOneReportPerItem() throws Exception {
		Client admin = AdminConsoleTest.admin();
		// The CSV's header names the column "region", which fills the {{region}} placeholder;
		// "US$" puts a dollar sign into a substituted value.
		FileUtils.writeStringToFile(TestServer.file("files/dev/regions.csv"), "region,manager\nNorth,Ann\nSouth,Bo\nUS$,Cy\n", "UTF-8");
		// %s is filled with the burst type, so each subject reads "<type> <item>", for example
		// "Csv North".
		String email = "{\"to\":\"burst@example.com\",\"subject\":\"%s {{region}}\",\"body\":\"<p>{{region}}</p>\",\"reportAction\":1,\"burstSend\":true}";
		String bursts = String.join(",",
				report("Subset", String.format(email, "Subset"), attachment("sales {{region}}", "/index?region={{region}}"),
						"{\"type\":\"subset\",\"instance\":\"dev\",\"dimension\":\"Region\",\"subset\":\"Europe\",\"placeholder\":\"region\"}"),
				report("Mdx", String.format(email, "Mdx"), "",
						"{\"type\":\"mdx\",\"instance\":\"dev\",\"dimension\":\"Region\",\"mdx\":\"{[Region].[USA],[Region].[Canada]}\",\"placeholder\":\"region\"}"),
				report("View", String.format(email, "View"), "", "{\"type\":\"view\",\"instance\":\"dev\",\"cube\":\"Sales\",\"view\":\"Default\"}"),
				report("Csv", String.format(email, "Csv"), "", "{\"type\":\"csvRemote\",\"instance\":\"dev\",\"csvPath\":\"regions.csv\"}"));
		// an inactive task runs once when asked
		assertEquals(200, admin.post("/api/admin/tasks", task("burst", false, "0 0 6 ? * MON-FRI", bursts)).statusCode());
		JsonObject run = Client.json(admin.post("/api/admin/tasks/burst/run", null)).getAsJsonObject();
		// The run of the inactive task reports isActive false.
		assertFalse(run.get("isActive").getAsBoolean());

		Set<String> subjects = new HashSet<>();
		// Polls up to 600 times at 100 ms, about a minute, until nine distinct subjects arrive:
		// two subset items, two MDX members, two view items and three CSV rows. The set is rebuilt
		// on each pass.
		for (int i = 0; i < 600 && subjects.size() < 9; i++) {
			Thread.sleep(100);
			subjects.clear();
			for (MimeMessage message : mail.getReceivedMessagesForDomain("burst@example.com")) {
				subjects.add(message.getSubject());
			}
		}
		// The view burst names no placeholder, yet its subjects still carry the items DE and FR.
		assertEquals(Set.of("Subset DE", "Subset FR", "Mdx USA", "Mdx Canada", "View DE", "View FR", "Csv North", "Csv South", "Csv US$"), subjects);
		for (MimeMessage message : mail.getReceivedMessagesForDomain("burst@example.com")) {
			if (message.getSubject().startsWith("Subset")) {
				// "Subset " is seven characters, so "Subset DE" yields "DE", and the attachment
				// must be named "sales DE".
				assertTrue(GreenMailUtil.getBody(message).contains("filename=\"sales " + message.getSubject().substring(7)), "one PDF per item");
			}
		}
		assertEquals(200, admin.post("/api/admin/tasks/burst/delete", null).statusCode());
	}

	/** Runs an inactive task once and answers what the application logged while it ran. */
	static String runOnce(Client admin, String id, String tasks) throws Exception {
		// The log length before the run marks where this run's lines begin; substring(start) below
		// keeps only the new text.
		int start = TestServer.read("WEB-INF/logs/application.log").length();
		assertEquals(200, admin.post("/api/admin/tasks", task(id, false, "0 0 6 ? * MON-FRI", tasks)).statusCode());
		admin.post("/api/admin/tasks/" + id + "/run", null);
		String log = "";
		// Stops at the task's DONE line or at the print failure message, or after 1200 polls of
		// 100 ms, about two minutes. The log is returned either way, so callers assert on its
		// content.
		for (int i = 0; i < 1200 && !log.contains("[Task " + id + "] DONE") && !log.contains("print job: Task " + id); i++) {
			Thread.sleep(100);
			log = TestServer.read("WEB-INF/logs/application.log").substring(start);
		}
		// The task is deleted before returning, so each call leaves no task behind.
		assertEquals(200, admin.post("/api/admin/tasks/" + id + "/delete", null).statusCode());
		return log;
	}

	@Test
	void reportsPrintedByTheFirstEngineAndPrintsThatFail() throws Exception {
		Client admin = AdminConsoleTest.admin();
		String saved = "{\"reportAction\":2,\"outputRelativeDir\":\"%s\"}";
		// setting answers the replaced value, which the finally block writes back.
		JsonElement version = TestServer.setting("printerVersion", new JsonPrimitive("1"));
		JsonElement threads = TestServer.setting("printerInstanceCountLimit", new JsonPrimitive(1));
		try {
			// one printer thread prints one report after the other
			String run = runOnce(admin, "pair", report("Pair", String.format(saved, ""),
					attachment("pair-one", "/index") + "," + attachment("pair-two", "/index"), ""));
			// With a single printer instance, both reports print in turn and the log shows no
			// ReTriggeringPrint.
			assertTrue(run.contains("[Task pair] DONE") && !run.contains("ReTriggeringPrint"));
			// An empty outputRelativeDir puts the PDFs directly in WEB-INF/print.
			assertTrue(TestServer.file("WEB-INF/print/pair-one.pdf").exists() && TestServer.file("WEB-INF/print/pair-two.pdf").exists());
		} finally {
			TestServer.setting("printerVersion", version);
			TestServer.setting("printerInstanceCountLimit", threads);
		}
		// A printer path that does not exist means no report can print, so the task must log its
		// failure.
		JsonElement path = TestServer.setting("printerPath", new JsonPrimitive("/nowhere"));
		try {
			// a report that never prints fails its task
			assertTrue(runOnce(admin, "lost", report("Lost", String.format(saved, "lost"), attachment("lost", "/index"), ""))
					.contains("Unable to execute print job: Task lost"));
		} finally {
			TestServer.setting("printerPath", path);
		}
	}

	@Test
	void schedulerListsRunsAndComputesNextRuns() throws Exception {
		Client admin = AdminConsoleTest.admin();
		assertEquals(200, admin.post("/api/admin/tasks", task("weekly", true, "0 0 7 ? * MON", process("Canada", 5))).statusCode());
		assertTrue(admin.get("/api/admin/scheduler").body().contains("\"id\":\"weekly\""));
		assertEquals("Task weekly", Client.json(admin.get("/api/admin/scheduler/weekly")).getAsJsonObject().get("name").getAsString());
		JsonArray active = Client.json(admin.get("/api/admin/scheduler/active")).getAsJsonArray();
		JsonObject weekly = null;
		for (JsonElement job : active) {
			if (job.getAsJsonObject().get("jobId").getAsString().equals("weekly--weekly-t1")) {
				weekly = job.getAsJsonObject();
			}
		}
		// The fire time ends in an offset such as "+0100" with no colon; the regex turns it into
		// "+01:00" so Instant.parse accepts it. The next run must fall on a Monday in local time.
		assertEquals(DayOfWeek.MONDAY, LocalDateTime.ofInstant(Instant.parse(weekly.get("nextFireTime").getAsString().replaceAll("(\\d\\d)(\\d\\d)$", "$1:$2")),
				ZoneId.systemDefault()).getDayOfWeek());
		// This run is started with a GET, unlike the POST used under /api/admin/tasks.
		assertEquals(200, admin.get("/api/admin/scheduler/weekly/run").statusCode());
		waitFor("Canada", 5);
		assertEquals("weekly", Client.json(admin.get("/api/admin/scheduler/weekly/status")).getAsJsonObject().get("jobId").getAsString());

		// the third working day of each month, at six
		JsonArray next = Client.json(admin.post("/api/admin/scheduler/next", "{\"cron\":\"0 0 6 1 * ? * [[W3]]\",\"count\":3}")).getAsJsonArray();
		// The [[W3]] suffix asks for the third working day; count 3 returns three dates.
		assertEquals(3, next.size());
		for (JsonElement date : next) {
			LocalDateTime run = LocalDateTime.ofInstant(Instant.parse(date.getAsString().replaceAll("(\\d\\d)(\\d\\d)$", "$1:$2")), ZoneId.systemDefault());
			int workingDays = 0;
			// Counts the days Monday to Friday from the 1st through the run day, inclusive. In a
			// month that starts on a Saturday, Mon 3, Tue 4 and Wed 5 are counted, so the run must
			// fall on the 5th.
			for (LocalDateTime day = run.withDayOfMonth(1); !day.isAfter(run); day = day.plusDays(1)) {
				workingDays += day.getDayOfWeek().getValue() <= 5 ? 1 : 0;
			}
			assertEquals(3, workingDays, run.toString());
			assertTrue(run.getDayOfWeek().getValue() <= 5 && run.getHour() == 6, run.toString());
		}
		// Text that is not a cron expression is answered with 400.
		assertEquals(400, admin.post("/api/admin/scheduler/next", "{\"cron\":\"every day\",\"count\":1}").statusCode());

		assertEquals(200, admin.post("/api/admin/scheduler/update", "{}").statusCode());
		assertEquals(200, admin.post("/api/admin/scheduler/weekly/delete", null).statusCode());
		assertFalse(admin.get("/api/admin/scheduler/active").body().contains("weekly"));
		JsonElement server = TestServer.setting("smtpServer", new JsonPrimitive(""));
		try {
			// With an empty SMTP server the scheduler update is refused with 400.
			assertEquals(400, admin.post("/api/admin/scheduler/update", "{}").statusCode());
		} finally {
			TestServer.setting("smtpServer", server);
		}
	}

	@Test
	void activeTasksOnDiskAreScheduledAtStartUp() throws Exception {
		// Both files fire every two seconds; only the active one may be scheduled after the
		// restart.
		FileUtils.writeStringToFile(TestServer.file("WEB-INF/config/tasks/boot.json"), task("boot", true, "0/2 * * * * ?", process("Canada", 77)), "UTF-8");
		FileUtils.writeStringToFile(TestServer.file("WEB-INF/config/tasks/idle.json"), task("idle", false, "0/2 * * * * ?", process("Canada", 66)), "UTF-8");
		// a file broken by hand keeps no other task from its schedule
		FileUtils.writeStringToFile(TestServer.file("WEB-INF/config/tasks/bad.json"), "{\"id\":\"bad\",", "UTF-8");
		// The reload makes the app read the task files at start-up, as a real restart would.
		TestServer.restart();
		// units reads through user, so that session is logged in again after the reload.
		user = TestServer.admin("dev");
		Client admin = AdminConsoleTest.admin();
		try {
			String active = admin.get("/api/admin/scheduler/active").body();
			assertTrue(active.contains("boot--boot-t1") && !active.contains("idle"), active);
			waitFor("Canada", 77);
		} finally {
			TestServer.file("WEB-INF/config/tasks/boot.json").delete();
			TestServer.file("WEB-INF/config/tasks/idle.json").delete();
			TestServer.file("WEB-INF/config/tasks/bad.json").delete();
			// After the files are removed, an update makes the scheduler drop boot; the assertion
			// below checks it is gone.
			admin.post("/api/admin/scheduler/update", "{}");
		}
		assertFalse(admin.get("/api/admin/scheduler/active").body().contains("boot"));
	}
}
