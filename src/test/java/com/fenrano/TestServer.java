package com.fenrano;

import java.io.File;
import java.io.IOException;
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

/**
 * The test harness: an embedded Tomcat 9 on a free loopback port serving a copy of
 * src/main/webapp (under target/) with target/classes as WEB-INF/classes. Once the context has
 * started it puts a license that expires in a year into the context, as the tests begin behind the
 * license check.
 */
public final class TestServer {

	public static final File WEBAPP = new File("target/test-webapp");

	private static Tomcat tomcat;
	private static Context context;
	private static int port;

	private TestServer() {
	}

	public static synchronized void start() throws Exception {
		if (tomcat != null) {
			return;
		}
		FileUtils.deleteDirectory(WEBAPP);
		FileUtils.copyDirectory(new File("src/main/webapp"), WEBAPP);

		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		Connector connector = tomcat.getConnector();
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
		port = connector.getLocalPort();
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

	public static int port() {
		return port;
	}

	/**
	 * A file of the served web application.
	 */
	public static File file(String path) {
		return new File(WEBAPP, path);
	}

	public static String read(String path) throws IOException {
		return FileUtils.readFileToString(file(path), "UTF-8");
	}
}
