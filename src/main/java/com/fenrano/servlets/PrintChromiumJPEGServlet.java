/*
 * Streams a previously printed JPEG from the print folder under WEB-INF, named by the output-name
 * parameter, and then deletes it unless persist is true. Before anything is read, the canonical
 * target path and the canonical print folder path go to the shared URL check. Names that climb out
 * of the folder are refused with an HTML message. The main print servlet redirects JPEG requests
 * here after writing the image.
 */
package com.fenrano.servlets;

import com.fenrano.CanvasSecurityUtils;
import com.fenrano.ChromiumPrinter;
import com.fenrano.rest.api.MdxQueries;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WebServlet("/print.jpeg")
public class PrintChromiumJPEGServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final Logger logger = LogManager.getLogger(PrintChromiumJPEGServlet.class.getSimpleName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			logger.debug("Printing JEPG Start");

			String fileName = request.getParameter("output-name");
			String shouldPersist = request.getParameter("persist");
			boolean persist = Boolean.valueOf(shouldPersist);

			// For example, output-name "abc" gives WEB-INF/<print folder>/abc.<jpeg extension>. A
			// missing parameter becomes the literal name "null".
			String path = getServletContext()
					.getRealPath("WEB-INF/" + MdxQueries.printName + "/" + fileName + "." + ChromiumPrinter.jpegExtension);

			File file = new File(path);

			File currentFile = new File(getServletContext().getRealPath("WEB-INF/" + MdxQueries.printName));
			if (!CanvasSecurityUtils.isAllowedUrl(getServletContext(), currentFile.getCanonicalPath(), file.getCanonicalPath(),
					true)) {
				logger.error(MdxQueries.outsidePathMessage + ": " + currentFile.getCanonicalPath());
				response.getWriter().write("<h1>Path Outside of Application's Print Folder is Not Allowed.<h1>");
			} else {
				if (file.exists()) {
					response.setContentType(ChromiumPrinter.jpegContentType);
					try (FileInputStream inputStream = new FileInputStream(new File(path))) {
						IOUtils.copy(inputStream, response.getOutputStream());
					}
					if (!persist) {
						try {
							file.delete();
							logger.debug("Temp File Deleted!");
						} catch (Exception e) {
							logger.error("Unable to delete temporary print file", e);
						}
					}
				} else {
					// A missing file is only logged, which leaves the response body empty.
					logger.error("File [" + file.getAbsolutePath() + "] NOT FOUND!");
				}
				logger.debug("DONE.");
			}
		} catch (Exception ex) {
			logger.error("Unable to print page to file", ex);
			// The error text is HTML-escaped because it can contain names taken from the request.
			response.getWriter().write(StringEscapeUtils.escapeHtml4(ex.toString()));
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
	}

}
