/*
 * Turns the page at a requested URL into a PDF and sends it back on GET. The request must have at
 * least one proxy user session, and the URL must pass the application's allowed-URL check. The
 * orientation and page size parameters have defaults. PdfPrinter writes the PDF to a uniquely
 * named temporary file under WEB-INF, which is streamed to the client and then deleted. Errors are
 * returned as text in the response body, and POST requests do nothing.
 */
package com.fenrano.servlets;

import com.fenrano.CanvasSecurityUtils;
import com.fenrano.DpiAwarenessException;
import com.fenrano.PdfPrinter;
import com.fenrano.PrintException;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.scheduler.pojo.PageOrientation;
import com.fenrano.scheduler.pojo.PageSize;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Servlet implementation class PrintServlet
 */
@WebServlet("/print.pdf")
public class PrintServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final Logger logger = LogManager.getLogger(PrintServlet.class.getSimpleName());

	@Override
	@SneakyThrows
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		
		try {
			
			logger.debug("Printing Start");
			 
			String basePath = request.getRequestURL().toString();
			basePath = basePath.substring(0, basePath.indexOf(request.getServletPath()));
			logger.debug("Printing Base Path: " + basePath);
			
			String domain = request.getServerName();
			HttpProxySession httpProxySession = HttpProxySession.getSession(request);
			int sessionSize = httpProxySession.getUserSessions().size();
			
			// Without any user session in the proxy, the request ends here with a message and no
			// PDF is produced.
			if (sessionSize == 0){
				response.getWriter().write("<h1>No TM1 sessions available.<h1>");
				return;
			}else{
				
				String sessionId = request.getSession().getId();
				
				String url = request.getParameter("url");
				
				// A random UUID file name keeps concurrent print requests from writing to the same
				// output file.
				String outputPath = getServletContext().getRealPath("WEB-INF/"+ MdxQueries.printName +"/" + UUID.randomUUID().toString() + ".pdf");
				
				String pageOrientation = request.getParameter("orientation");			
				PageOrientation orientation = PageOrientation.LANDSCAPE;
				// The value is upper-cased before the enum lookup, so portrait finds PORTRAIT. An
				// unknown name throws IllegalArgumentException, which the outer catch reports.
				if(pageOrientation != null) orientation = PageOrientation.valueOf(pageOrientation.toUpperCase());
				
				String paperSize = request.getParameter("page-size");			
				PageSize pageSize = PageSize.A4;
				if(paperSize != null) pageSize = PageSize.valueOf(paperSize.toUpperCase());	
				

				// The check runs before any printing starts, and the rejected URL and base path
				// are escaped before being echoed back.
				if (!CanvasSecurityUtils.isAllowedUrl(getServletContext(), basePath, url)){
					response.getWriter().write("<h1>Target URL is different from this Application's Domain.<h1><br /><h2>Base: " + escapeHtml(basePath) + "</h2><br /><h2>Target: " + escapeHtml(url) + "</h2>");
					return;
				}
					
				logger.debug("domain: " + domain + ", url: " + url + ", outputPath: " + outputPath + ", orientation: " + orientation + ", pageSize: " + pageSize);
				
				PdfPrinter pdfPrinter = new PdfPrinter(getServletContext());
				
				try{
					logger.debug("Generating...");
					// Passes the container session id and server name along with the target URL,
					// presumably so the printer can render the page as this user.
					pdfPrinter.print(url, outputPath, domain, sessionId, orientation, pageSize);
					logger.debug("Generating... DONE.");
				}
				catch(PrintException ex){
					logger.error(ex.getMessage(),ex);
					// The message is written, but execution still continues to the output file
					// check below.
					response.getWriter().write(ex.getMessage());
				}
				catch(DpiAwarenessException ex){
					logger.error(ex.getMessage(),ex);
					//the output file may not exist yet, so wait the configured period before checking again
					File outputFile=new File(outputPath);
					if(!outputFile.exists()) {
						int delaySecs = AppSetting.open(getServletContext()).getPrinterOutputWaitingPeriod();
						
						logger.warn("File ["+outputPath+"] is not ready yet. Retrying in ["+delaySecs+"] seconds...");
						// Converts the configured seconds to milliseconds, so 5 becomes 5000. The
						// thread waits only once, and afterwards the file check below decides the
						// outcome.
						Thread.sleep(delaySecs * 1000);
						logger.warn("Waiting done.");
					}
				}

				// If the file is present it is streamed. If it is absent, this is only logged and
				// the response stays empty apart from any error text already written.
				File outputFile=new File(outputPath);
				if(outputFile.exists()){
					response.setContentType("application/pdf");
					try (FileInputStream fileInputStream = new FileInputStream(new File(outputPath))) {
						IOUtils.copy(fileInputStream, response.getOutputStream());
					}
					try {
						// The input stream is closed by the try-with-resources above before this
						// delete runs.
						outputFile.delete();
						logger.debug("Temp File Deleted!");
					}
					catch(Exception ex) {
						logger.error("Unable to delete temporary print file",ex);
					}
				}
				else {
					logger.debug("File ["+outputFile.getAbsolutePath()+"] NOT FOUND!");
				}
			}
			
			logger.debug("DONE.");

		}
		catch(Exception ex) {
			logger.error("Unable to print page to file",ex);
			// Escaped because the exception text can hold request values, such as an invalid
			// orientation name.
			response.getWriter().write(escapeHtml(ex.toString()));
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response){}

	// Escapes text echoed back into an HTML response
	private static String escapeHtml(String text) {
		// Null passes through unchanged; otherwise "<b>" becomes "&lt;b&gt;".
		if (text == null) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
