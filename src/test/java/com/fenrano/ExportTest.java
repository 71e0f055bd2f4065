/*
 * Posts a fixed HTML table to the export endpoint, then downloads the stored result in the same
 * session, for Excel and for CSV. The download serves what the session's last export stored, so
 * each export must come before its download. Changes to the override setting are undone in finally
 * so later tests see the default.
 */
package com.fenrano;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

/** Exporting an HTML table to Excel and CSV, then downloading what the export stored. */
class ExportTest {

	/**
	 * The table mixes text containing a comma inside qualifier quotes, a grouped number, text
	 * starting with an equals sign, and a negative number. Together these exercise each conversion
	 * rule checked below.
	 */
	static final String TABLE = "<table><thead><tr><th>Region</th><th>Units</th></tr></thead>"
			+ "<tbody><tr><td>'Road, Bike'</td><td>1,234.5</td></tr><tr><td>=SUM(A1)</td><td>-7</td></tr></tbody></table>";

	/**
	 * A semicolon separator and an apostrophe qualifier are always sent. The CSV test shows they
	 * take effect only while overrides are disabled.
	 */
	static HttpResponse<String> export(Client client, String output) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("output", output);
		body.addProperty("html", TABLE);
		body.addProperty("fieldSeparator", ";");
		body.addProperty("fieldQualifier", "'");
		return client.post("/api/export", body.toString());
	}

	@Test
	void excelWorkbookIsDownloaded() throws Exception {
		Client client = TestServer.admin("dev");
		assertEquals(200, export(client, "excel").statusCode());
		HttpResponse<byte[]> download = client.bytes("/api/export/download");
		assertEquals("attachment; filename=\"export.xls\"", download.headers().firstValue("Content-Disposition").orElse(""));
		// HSSFWorkbook reads the binary .xls format, which matches the export.xls file name in the
		// header above.
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(download.body()))) {
			HSSFSheet sheet = book.getSheet("export");
			assertEquals("Region", sheet.getRow(0).getCell(0).getStringCellValue());
			// The apostrophe qualifiers around the cell text are stripped, while the comma is kept
			// inside the cell.
			assertEquals("Road, Bike", sheet.getRow(1).getCell(0).getStringCellValue());
			// The grouped text 1,234.5 is stored as the number 1234.5, not as a string.
			assertEquals(1234.5, sheet.getRow(1).getCell(1).getNumericCellValue());
			// A leading equals sign gets an apostrophe prefix, so the cell holds text and not a
			// formula.
			assertEquals("'=SUM(A1)", sheet.getRow(2).getCell(0).getStringCellValue());
			// The negative number -7 is written as the text "(7)".
			assertEquals("(7)", sheet.getRow(2).getCell(1).getStringCellValue());
		}
	}

	@Test
	void csvHonoursSeparatorAndQualifierWhenOverridesAreOff() throws Exception {
		Client client = TestServer.admin("dev");
		assertEquals(200, export(client, "csv").statusCode());
		HttpResponse<String> csv = client.get("/api/export/download");
		assertEquals("attachment; filename=\"export.csv\"", csv.headers().firstValue("Content-Disposition").orElse(""));
		// With overrides on, the request's separator and qualifier are ignored. Every field is
		// comma-separated and wrapped in double quotes.
		assertEquals("\"Region\",\"Units\"\n\"Road, Bike\",\"1,234.5\"\n\"'=SUM(A1)\",\"(7)\"\n", csv.body());
		TestServer.setting("disableOverridesForExport", new JsonPrimitive(true));
		try {
			assertEquals(200, export(client, "csv").statusCode());
			// With overrides disabled, fields are split by ";" and the qualifier apostrophes pass
			// through unchanged.
			assertEquals("Region;Units\n'Road, Bike';1,234.5\n'=SUM(A1);(7)\n", client.get("/api/export/download").body());
		} finally {
			TestServer.setting("disableOverridesForExport", new JsonPrimitive(false));
		}
		// A new Client has no session and so nothing stored to download, and the endpoint answers
		// 400.
		assertEquals(400, new Client().get("/api/export/download").statusCode());
	}
}
