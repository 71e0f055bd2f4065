/*
 * Uploads, reads and deletes files of the dev instance, sending multipart bodies that are built by
 * hand. It checks that paths leaving the upload folder, reserved folders and calls without a
 * session are refused. Both tests share one client logged into dev, and an upload location saved
 * on it stays for later uploads.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Uploading, reading and deleting the files of an instance. */
class FilesTest {

	static Client client;

	@BeforeAll
	static void start() throws Exception {
		client = TestServer.admin("dev");
	}

	static HttpResponse<String> upload(Client client, String query, String name, String text) throws Exception {
		// The System.nanoTime suffix makes a boundary that the short file texts do not contain.
		String boundary = "b" + System.nanoTime();
		// Builds one part named "file" with CRLF line ends, as multipart/form-data requires. The
		// final boundary is followed by "--".
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--" + boundary + "--\r\n";
		return client.post("/api/file/upload/dev" + query, body, "Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	/**
	 * Asserts a 400 status before returning the body, so each caller checks the status as well as
	 * the message.
	 */
	static String message(HttpResponse<String> response) {
		assertEquals(400, response.statusCode());
		return response.body();
	}

	@Test
	void uploadReadAndDelete() throws Exception {
		HttpResponse<String> uploaded = upload(client, "?retain-name=true", "notes.txt", "first line");
		// With retain-name=true the uploaded name is kept. The response is an array of objects,
		// and the first one carries the stored path.
		assertEquals("files/dev/notes.txt", Client.json(uploaded).getAsJsonArray().get(0).getAsJsonObject().get("path").getAsString());
		assertEquals("first line", TestServer.read("files/dev/notes.txt"));
		assertEquals("first line", client.get("/api/file/text?instance=dev&file=/notes.txt").body());
		String renamed = Client.json(upload(client, "", "other.txt", "second")).getAsJsonArray().get(0).getAsJsonObject().get("path").getAsString();
		// Without retain-name the file gets a 36-character name of hex digits and hyphens, and
		// keeps its .txt extension.
		assertTrue(renamed.matches("files/dev/[0-9a-f-]{36}\\.txt"), renamed);

		// The saved internal path is used by later uploads from this client, so june.txt is stored
		// under reports/.
		assertEquals(200, client.post("/api/files/dev/upload-parameter/save", "{\"internalInstancePath\":\"/reports/\"}").statusCode());
		assertEquals(200, upload(client, "?retain-name=true", "june.txt", "in a folder").statusCode());
		assertEquals("in a folder", TestServer.read("files/dev/reports/june.txt"));
		assertEquals("in a folder", AdminConsoleTest.admin().get("/api/admin/files/text?file=dev/reports/june.txt").body());

		assertEquals(200, client.post("/api/files/dev/delete", "{\"relativeFilePath\":\"reports/june.txt\"}").statusCode());
		assertFalse(TestServer.file("files/dev/reports/june.txt").exists());
		// A second delete of the same file fails with 400, because the file is already gone.
		assertTrue(message(client.post("/api/files/dev/delete", "{\"relativeFilePath\":\"reports/june.txt\"}")).contains("Unable to delete the file"));
	}

	@Test
	void pathsOutsideTheUploadFolderAreRefused() throws Exception {
		// Relative to files/dev, this climbs two levels to the web app root and then into WEB-INF.
		String settings = "../../WEB-INF/config/settings.json";
		assertTrue(message(client.post("/api/files/dev/delete", "{\"relativeFilePath\":\"" + settings + "\"}"))
				.contains("The file is outside the upload folder"));
		// The refused delete leaves the settings file where it was.
		assertTrue(TestServer.file("WEB-INF/config/settings.json").exists());
		assertTrue(message(client.get("/api/file/text?instance=dev&file=" + settings)).contains("is not allowed to be retrieved"));
		assertTrue(message(AdminConsoleTest.admin().get("/api/admin/files/text?file=../WEB-INF/config/settings.json"))
				.contains("is not allowed to be retrieved"));
		// nor are the reserved folders' files
		FileUtils.writeStringToFile(TestServer.file("files/admin/notes.txt"), "x", "UTF-8");
		assertTrue(message(client.get("/api/file/text?instance=admin&file=notes.txt")).contains("is not allowed to be retrieved"));

		// A second client, so that the bad upload location is saved on it and not on the shared
		// client.
		Client other = TestServer.admin("dev");
		assertEquals(200, other.post("/api/files/dev/upload-parameter/save", "{\"internalInstancePath\":\"../../WEB-INF\"}").statusCode());
		// Saving the location is answered 200. The refusal comes only when a file is uploaded
		// there.
		assertTrue(message(upload(other, "?retain-name=true", "web.xml", "x")).contains("The upload location is not allowed"));
		String refused = message(upload(new Client(), "", "a.txt", "x"));
		// A client without a session is refused as unauthorized before any upload is attempted, so
		// the general upload error does not appear.
		assertTrue(refused.contains("Unauthorized") && !refused.contains("Unable to upload"), refused);
		assertEquals(401, new Client().post("/api/files/dev/delete", "{\"relativeFilePath\":\"notes.txt\"}").statusCode());
	}
}
