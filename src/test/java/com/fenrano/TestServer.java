package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.commons.io.FileUtils;

import tm1stub.Model;
import tm1stub.Tm1StubServer;

/**
 * The test harness: an embedded Tomcat 9 on a free loopback port serving a copy of
 * src/main/webapp (under target/) with target/classes as WEB-INF/classes. Once the context has
 * started it puts a license that expires in a year into the context, as the tests begin behind the
 * license check. It also starts the TM1 stand-in twice in-process on free loopback ports, as the
 * instance "dev" from stubs/model.json and as "legacy", the same model at an older server version
 * that also offers Negotiate and answers as the instance's web-sheet server and page-log endpoint, and points the
 * copy's instances.json at them; two more instances of the first stand-in sign in through its OIDC
 * provider ("sso", password grant) and its CAM dispatcher ("cam").
 */
public final class TestServer {

	/**
	 * The served copy of src/main/webapp; start() deletes and rebuilds it on every first start.
	 */
	public static final File WEBAPP = new File("target/test-webapp");

	private static Tomcat tomcat;
	private static GreenMail mail;
	/** The application's log as it stood right after the first start. */
	static String startLog;
	private static Context context;
	private static int port;
	public static Tm1StubServer tm1;
	public static Tm1StubServer legacy;

	private TestServer() {
	}

	public static synchronized void start() throws Exception {
		if (tomcat != null) {
			return;
		}
		// Deleting first keeps settings and instances.json from an earlier run out of the copy.
		FileUtils.deleteDirectory(WEBAPP);
		FileUtils.copyDirectory(new File("src/main/webapp"), WEBAPP);
		// the printers are the stand-ins of stubs/: chrome.exe in the printer folder, phantomjs.exe in WEB-INF/print
		JsonObject settings = JsonParser.parseString(read("WEB-INF/config/settings.json")).getAsJsonObject();
		settings.addProperty("printerPath", new File("stubs").getAbsolutePath());
		FileUtils.writeStringToFile(file("WEB-INF/config/settings.json"), settings.toString(), "UTF-8");
		// Without REPLACE_EXISTING this copy throws if src/main/webapp already holds
		// WEB-INF/print/phantomjs.exe.
		Files.copy(Paths.get("stubs/phantomjs.exe"), file("WEB-INF/print/phantomjs.exe").toPath(), StandardCopyOption.COPY_ATTRIBUTES);

		tm1 = new Tm1StubServer(Model.load(Paths.get("stubs/model.json")));
		// A second load of the same file. The next two lines change it, for legacy alone.
		Model old = Model.load(Paths.get("stubs/model.json"));
		old.version = "10.2.20500.1";
		old.authentication.add("Negotiate");
		legacy = new Tm1StubServer(old);
		// start(0) answers the free port it bound.
		String legacyUrl = "http://localhost:" + legacy.start(0);
		String devUrl = "http://localhost:" + tm1.start(0);
		FileUtils.writeStringToFile(file("WEB-INF/instances.json"), "[{\"name\":\"dev\",\"restUri\":\"" + devUrl
				+ "\"},{\"name\":\"legacy\",\"restUri\":\"" + legacyUrl + "\",\"tm1WebUri\":\"" + legacyUrl
				+ "\",\"tm1WebLoginAtServer\":true,\"pulseAddress\":\"" + legacyUrl + "/pagelog/\"},"
				+ "{\"name\":\"sso\",\"restUri\":\"" + devUrl + "\",\"useOIDCROPGLogin\":true},"
				+ "{\"name\":\"cam\",\"restUri\":\"" + devUrl + "\",\"tm1WebUri\":\"" + devUrl + "\",\"tm1WebLoginAtServer\":true,"
				+ "\"dispatcherURI\":\"" + devUrl + "/cam\",\"camNamespaces\":[\"LDAP\"]}]", "UTF-8");
		// The dev pass rewrites dev.json itself, so the sso pass reads the rewritten text, where
		// the replace finds nothing left to change.
		for (String instance : new String[] { "dev", "sso" }) {
			FileUtils.writeStringToFile(file("WEB-INF/config/oidc/" + instance + ".json"), read("WEB-INF/config/oidc/dev.json")
					.replace("http://localhost:8010", devUrl), "UTF-8");
		}

		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		Connector connector = tomcat.getConnector();
		// Port 0 lets the system pick a free port; it is read back only after tomcat.start().
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");

		context = tomcat.addWebapp("", WEBAPP.getAbsolutePath());
		WebappLoader loader = new WebappLoader();
		// one copy of the application's classes: those of the test class path
		loader.setDelegate(true);
		context.setLoader(loader);
		WebResourceRoot resources = new StandardRoot(context);
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
				new File("target/classes").getAbsolutePath(), "/"));
		context.setResources(resources);

		tomcat.start();
		// Read before any test writes to the log.
		startLog = read("WEB-INF/logs/application.log");
		port = connector.getLocalPort();
		setLicense(true);
	}

	/** Stops and starts the webapp, as a restart of the server does, and puts the license back. */
	public static void restart() {
		// A reload starts a fresh servlet context, so the license attribute is gone and must be
		// put back.
		context.reload();
		setLicense(true);
	}

	/**
	 * Puts a license expiring in a year into the context, or takes it out again.
	 */
	public static void setLicense(boolean valid) {
		if (valid) {
			LicenseInfo license = new LicenseInfo();
			license.expiryDate = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365));
			servletContext().setAttribute("CACHE-Verify", license);
		} else {
			servletContext().removeAttribute("CACHE-Verify");
		}
	}

	public static ServletContext servletContext() {
		return context.getServletContext();
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	public static Tomcat tomcat() {
		return tomcat;
	}

	/** A URL of the "dev" TM1 stand-in. */
	public static String tm1Url(String path) {
		return "http://localhost:" + tm1.port() + path;
	}

	/**
	 * A file of the served web application.
	 */
	public static File file(String path) {
		return new File(WEBAPP, path);
	}

	/** The Basic authorization of a user. */
	public static String basic(String user, String password) {
		// getBytes() uses the platform's default charset; names and passwords in ASCII give the
		// same header everywhere.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
	}

	/** The body of a login to an instance with an authorization header, as the front end sends it. */
	public static String loginBody(String authorization) {
		// The authorization goes into the JSON unescaped; a Basic value is base64 and holds no
		// quotes.
		return "{\"authorizationHeader\":\"" + authorization + "\",\"integratedSecurityMode\":1,\"silentlyFail\":false}";
	}

	/** Logs the client in to an instance and saves the session, as the front end does. */
	public static void login(Client client, String instance, String user, String password) throws Exception {
		assertEquals(200, client.post("/api/sessions/" + instance + "/login", loginBody(basic(user, password))).statusCode());
		assertEquals(201, client.post("/api/sessions/save",
				"{\"name\":\"" + instance + "\",\"isLoggedIn\":true,\"userName\":\"" + user + "\"}").statusCode());
	}

	/** Starts the server and answers a client logged in as admin to each instance named. */
	public static Client admin(String... instances) throws Exception {
		start();
		Client client = new Client();
		for (String instance : instances) {
			login(client, instance, "admin", "apple");
		}
		return client;
	}

	/**
	 * Starts GreenMail's SMTP server on a free loopback port, once, and points the settings' SMTP
	 * server at it.
	 */
	public static synchronized GreenMail mail() throws Exception {
		if (mail == null) {
			start();
			// Port 0 with dynamicPort; the chosen port is read from getSmtp() after start().
			mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
			mail.start();
			setting("smtpServer", new JsonPrimitive("127.0.0.1"));
			setting("smtpPort", new JsonPrimitive(mail.getSmtp().getPort()));
			setting("smtpEmailFrom", new JsonPrimitive("reports@example.com"));
			// A gap of 0 lets tests send mails back to back.
			setting("smtpEmailSendGap", new JsonPrimitive(0));
		}
		return mail;
	}

	/** Saves one setting through the admin console, as an administrator does; answers the value it replaced. */
	public static JsonElement setting(String name, JsonElement value) throws Exception {
		// Posts the whole settings object with one value changed. The answer is null when the
		// setting was absent before.
		Client admin = AdminConsoleTest.admin();
		JsonObject settings = Client.json(admin.get("/api/admin/settings")).getAsJsonObject();
		JsonElement old = settings.get(name);
		settings.add(name, value);
		assertEquals(200, admin.post("/api/admin/settings/save", settings.toString()).statusCode());
		return old;
	}

	public static String read(String path) throws IOException {
		return FileUtils.readFileToString(file(path), "UTF-8");
	}
}
