/*
 * Renders a page of this application to PDF, PNG or JPEG through ChromiumPrinter and returns the
 * result. It refuses to run when the caller has no proxy user sessions, when the target URL fails
 * the check against this application's base URL, or when the output file would fall outside the
 * print folder under WEB-INF. The printer receives the caller's session ID, server name and scheme
 * along with the page options. A PDF is streamed here and then deleted unless persist is true. PNG
 * and JPEG requests are redirected to the print.png and print.jpeg servlets, which stream and
 * delete the file the same way.
 */
package com.fenrano.servlets;

import com.fenrano.CanvasSecurityUtils;
import com.fenrano.ChromiumPrinter;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.ChromiumPrintConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WebServlet("/print-v2.pdf")
public class PrintChromiumServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private final Logger logger = LogManager.getLogger(PrintChromiumServlet.class.getSimpleName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String domain = request.getServerName();
			String sessionId = request.getSession().getId();

			HttpProxySession session = HttpProxySession.getSession(request);
			if (session.getUserSessions().size() == 0) {
				response.getWriter().write("<h1>No TM1 sessions available.<h1>");
			} else {

				String fullUrl = request.getRequestURL().toString();
				String base = fullUrl.substring(0, fullUrl.indexOf(request.getServletPath()));

				logger.debug("Printing Base Path: " + base);
				logger.debug("Printing Start");

				String url = request.getParameter("url");
				String pageSize = request.getParameter("page-size");
				String pageOrientation = request.getParameter("orientation");
				String pageScale = request.getParameter("page-scale");

				String outputType = request.getParameter("output-type");
				String fileName = request.getParameter("output-name");
				String shouldPersist = request.getParameter("persist");
				boolean persist = Boolean.valueOf(shouldPersist);

				if (!CanvasSecurityUtils.isAllowedUrl(getServletContext(), base, url)) {
					response.getWriter().write(
							"<h1>Target URL is different from this Application's Domain.<h1><br /><h2>Base: "
									+ StringEscapeUtils.escapeHtml4(base)
									+ "</h2><br /><h2>Target: " + StringEscapeUtils.escapeHtml4(url) + "</h2>");
				} else {

					// Default type is PDF
					if (StringUtils.isEmpty(outputType)
							|| (!StringUtils.equalsIgnoreCase(outputType, ChromiumPrinter.pngExtension)
									&& !StringUtils.equalsIgnoreCase(outputType, ChromiumPrinter.jpegExtension))) {
						// A null, empty or unknown type such as "docx" falls back to PDF. "png"
						// and "jpeg" are kept as given, in the caller's letter case.
						outputType = ChromiumPrinter.pdfExtension;
					}

					logger.debug("Output: " + outputType);

					// Check name of output file name
					if (StringUtils.isEmpty(fileName)) {
						// Without a name a random one is used, and the image redirects then carry
						// this generated name.
						fileName = UUID.randomUUID().toString();
					}

					String outputFileName = fileName + "." + outputType;

					String path = getServletContext().getRealPath("WEB-INF/" + MdxQueries.printName + "/" + outputFileName);

					ChromiumPrintConfiguration printConfiguration = new ChromiumPrintConfiguration();

					printConfiguration.SessionID = sessionId;
					printConfiguration.Domain = domain;
					printConfiguration.PageSize = pageSize;
					printConfiguration.PageOrientation = pageOrientation;
					printConfiguration.Protocol = request.getScheme();

					printConfiguration.OutputPath = path;
					printConfiguration.OutputType = outputType;

					if (StringUtils.isNotEmpty(pageScale)) {
						// A non-numeric page-scale throws here, and the outer catch writes the
						// escaped error.
						printConfiguration.setScale(Integer.valueOf(pageScale));
					}

					File file = new File(path);

					File currentFile = new File(getServletContext().getRealPath("WEB-INF/" + MdxQueries.printName));
					if (!CanvasSecurityUtils.isAllowedUrl(getServletContext(), currentFile.getCanonicalPath(),
							file.getCanonicalPath(), true)) {
						logger.error(MdxQueries.outsidePathMessage + ": " + currentFile.getCanonicalPath());
						response.getWriter().write("<h1>Path Outside of Application's Print Folder is Not Allowed.<h1>");
					} else {
						// Allows up to three attempts, creating a new printer each time. Each
						// attempt that fails or throws is followed by a one-second pause,
						// including the last.
						int maxRetry = 3;
						int retries = 0;
						boolean printSuccess = false;
						
						do {
							try {
								ChromiumPrinter printer = ChromiumPrinter.create(request.getServletContext(), printConfiguration);
								printSuccess = printer.printPage(url);
								
						
								if (printSuccess) {
									if (file.exists()) {
										// A PDF is streamed from this response with the PDF
										// content type, then deleted afterwards unless persist is
										// true.
										if (StringUtils.equalsIgnoreCase(outputType, ChromiumPrinter.pdfExtension)) {
											if (StringUtils.equalsIgnoreCase(outputType, ChromiumPrinter.jpegExtension)) {
												response.setContentType(ChromiumPrinter.jpegContentType);
											} else {
												if (StringUtils.equalsIgnoreCase(outputType, ChromiumPrinter.pngExtension)) {
													response.setContentType(ChromiumPrinter.pngContentType);
												} else {
													response.setContentType(ChromiumPrinter.pdfContentType);
												}
											}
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
										} else if (StringUtils.equalsIgnoreCase(outputType, ChromiumPrinter.jpegExtension)) {
											// The relative redirect resolves next to this servlet,
											// and persist is passed on so that the image servlet
											// keeps the file too.
											response.sendRedirect("print.jpeg?output-name="+fileName+ (persist ? "&persist="+shouldPersist : ""));
										} else {
											response.sendRedirect("print.png?output-name="+fileName+ (persist ? "&persist="+shouldPersist : ""));
										}
									} else {
										// A print reported as successful but with no file is
										// treated as failed. The break below still ends the loop,
										// so the failure message gets written.
										printSuccess = false;	
										logger.debug("File [" + file.getAbsolutePath() + "] NOT FOUND!");
									}					
									break;
								}				
							} catch(Exception error) {
								logger.error("Unable to print. Retrying again. ", error.fillInStackTrace());
							}
							retries++;
							logger.warn("Unable to print so retrying again in a second...");
							TimeUnit.SECONDS.sleep(1);			    			
						} while (retries<maxRetry);
						
						// Reached with false after three failed attempts or when the output file
						// was missing.
						if(!printSuccess) {
							response.getWriter().write("Unable to print the file. Please check the logs.");
						}
						logger.debug("DONE.");
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Unable to print page to file", ex);
			response.getWriter().write(StringEscapeUtils.escapeHtml4(ex.toString()));
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
	}

}
