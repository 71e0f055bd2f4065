/*
 * Prints pages of the running app through the /print-v2.pdf and /print.pdf servlets and checks the
 * returned bytes by content type. PDFs are parsed for page size and text; images are decoded.
 * print() turns a path into a URL on the test server and passes any URL starting with http as it
 * is. The failure test changes settings inside try/finally and finally waits for browser processes
 * to exit.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Printing pages of the app to PDF, PNG and JPEG through Chromium and the PhantomJS stand-in. */
class PrintTest {

	static Client client;

	@BeforeAll
	static void start() throws Exception {
		client = TestServer.admin("dev");
	}

	static HttpResponse<byte[]> print(Client client, String servlet, String page, String options) throws Exception {
		// The target URL is appended without encoding, so each options string must start with "&".
		return client.bytes(servlet + "?url=" + (page.startsWith("http") ? page : TestServer.url(page)) + options);
	}

	/** The printed PDF's first page: its size in inches and its text. */
	static String pdf(HttpResponse<byte[]> response, double width, double height) throws Exception {
		// The body is the failure message, so a servlet's error text is shown when a PDF was not
		// returned.
		assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse(""), new String(response.body()));
		try (PDDocument document = Loader.loadPDF(response.body())) {
			PDRectangle size = document.getPage(0).getMediaBox();
			// The media box is in points, 72 to the inch. An A4 landscape page is about 842 by 595
			// points, which gives 11.7 by 8.3 inches within the 0.05 tolerance.
			assertEquals(width, size.getWidth() / 72, 0.05);
			assertEquals(height, size.getHeight() / 72, 0.05);
			return new PDFTextStripper().getText(document);
		}
	}

	static void image(HttpResponse<byte[]> response, String type) throws Exception {
		assertEquals(type, response.headers().firstValue("Content-Type").orElse(""), new String(response.body()));
		// ImageIO.read returns null for bytes it cannot decode, so a non-null result means a
		// readable image.
		assertNotNull(ImageIO.read(new ByteArrayInputStream(response.body())));
	}

	@Test
	void chromiumPrintsPdfPngAndJpeg() throws Exception {
		// the user of the session that the printer's cookie carries
		String text = pdf(print(client, "/print-v2.pdf", "/api/users/dev", "&page-size=a4&orientation=landscape"), 11.7, 8.3);
		assertTrue(text.contains("Administrator"), text);
		image(print(client, "/print-v2.pdf", "/index", "&output-type=png"), "image/png");
		image(print(client, "/print-v2.pdf", "/index", "&output-type=jpeg"), "image/jpeg");
	}

	@Test
	void phantomJsStandInPrintsPdf() throws Exception {
		String text = pdf(print(client, "/print.pdf", "/api/users/dev", "&page-size=a5&orientation=portrait"), 5.83, 8.27);
		assertTrue(text.contains("Administrator"), text);
		// With no options, the page comes out 11.69 by 8.27 inches, which is A4 landscape.
		assertTrue(pdf(print(client, "/print.pdf", "/index", ""), 11.69, 8.27).contains("Version 3.2.0"));
	}

	@Test
	void failuresAnswerTheServletsErrorAndLeaveNoBrowser() throws Exception {
		// A new Client has no session, so the servlet answers its no-sessions message.
		assertTrue(new String(print(new Client(), "/print-v2.pdf", "/index", "").body()).contains("No TM1 sessions available."));
		// An external URL that is not among the allowed base paths is refused.
		assertTrue(new String(print(client, "/print.pdf", "http://example.com/", "").body()).contains("Target URL is different"));
		// the error is written as HTML text
		assertTrue(new String(print(client, "/print-v2.pdf", "/index", "&page-scale=1/2").body()).contains("For input string: &quot;1/2&quot;"));

		// Binding port 0 takes a free port and closing the socket releases it. Nothing then
		// listens there, so a print of that address meets a refused connection.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		JsonArray allowed = new JsonArray();
		allowed.add("http://127.0.0.1:" + closed + "/");
		// The closed port is added to the allowed base paths, so the request gets past the URL
		// check and fails only when it connects.
		TestServer.setting("printerAllowedBasePaths", allowed);
		try {
			String body = new String(print(client, "/print.pdf", "http://127.0.0.1:" + closed + "/index", "").body());
			assertTrue(body.contains("net::ERR_CONNECTION_REFUSED"), body);
		} finally {
			TestServer.setting("printerAllowedBasePaths", new JsonArray());
		}

		// A printer path that does not exist makes start-up fail. The finally block puts back the
		// absolute path of the stubs folder.
		TestServer.setting("printerPath", new JsonPrimitive("/nowhere"));
		try {
			assertEquals("Unable to print the file. Please check the logs.", new String(print(client, "/print-v2.pdf", "/index", "").body()));
		} finally {
			TestServer.setting("printerPath", new JsonPrimitive(new File("stubs").getAbsolutePath()));
		}
		// the printer that could not start holds no port
		assertTrue(pdf(print(client, "/print-v2.pdf", "/index", "&page-size=a5"), 8.27, 5.83).contains("Web Services"));

		// The count starts at 1 so the loop runs at least once. It polls up to 50 times, 100 ms
		// apart, for processes whose command contains chromium.
		long browsers = 1;
		for (int i = 0; i < 50 && browsers > 0; i++) {
			Thread.sleep(100);
			browsers = ProcessHandle.allProcesses().filter(p -> p.info().command().orElse("").contains("chromium")).count();
		}
		assertEquals(0, browsers);
	}
}
