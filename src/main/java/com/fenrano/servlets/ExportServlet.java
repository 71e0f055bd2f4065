/*
 * Streams an export prepared earlier in the HTTP session back as a file download, choosing Excel
 * or CSV from the output field of the stored ExportRequest.
 */
package com.fenrano.servlets;

import com.fenrano.rest.api.pojo.ExportRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Sends the workbook or CSV that ExportAction stored in the session as a download.
 */
@WebServlet("/api/export/download")
public class ExportServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// getSession(false) does not create a session. With no session or no export attribute,
		// only the JSON error is sent.
		HttpSession session = request.getSession(false);
		ExportRequest export = session == null ? null : (ExportRequest) session.getAttribute("export");
		if (export == null) {
			returnJsonError(response);
			return;
		}
		// Any output other than excel, ignoring case and surrounding spaces, is sent as CSV; for
		// example " Excel " gives export.xls.
		boolean excel = export.getOutput().trim().equalsIgnoreCase("excel");
		response.setContentType(excel ? "application/vnd.ms-excel" : "text/csv;charset=utf-8");
		response.setHeader("Content-Disposition", "attachment; filename=\"export." + (excel ? "xls" : "csv") + "\"");
		try (ServletOutputStream out = response.getOutputStream()) {
			if (excel) {
				((HSSFWorkbook) session.getAttribute("export-excel")).write(out);
			} else {
				// The CSV attribute is turned into text with toString and written as UTF-8,
				// matching the charset in the content type.
				out.write(session.getAttribute("export-csv").toString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
