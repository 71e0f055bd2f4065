/*
 * Renders a URL to a PDF by running a PhantomJS executable under WEB-INF with the with-session.js
 * script. The constructor resolves the executable path and reads the DPI, page-check attempts and
 * execution timeout from application settings. print() passes these, plus the quoted URL, output
 * path, delay and session id, orientation and page size, as script arguments. It blocks for the
 * process output, and only null or empty output counts as success. Output with the DPI-awareness
 * failure text raises DpiAwarenessException; any other output, or any failure while running,
 * raises PrintException.
 */
package com.fenrano;

import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.scheduler.pojo.PageOrientation;
import com.fenrano.scheduler.pojo.PageSize;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class PdfPrinter {
	private static final Logger logger = LogManager.getLogger("Printer");
	private String phantomJsPath;
	private int printDpi;
	private int printPageCheckAttempts;
	private ServletContext servletContext;
	private int printerExecutionTimeout;

	public PdfPrinter(final ServletContext servletContext) {
		this.servletContext = servletContext;
		this.phantomJsPath = servletContext.getRealPath("WEB-INF/" + MdxQueries.printName + "/phantomjs.exe");

		AppSetting appSetting = AppSetting.open(servletContext);
		this.printDpi = appSetting.getPrintDPI();
		this.printPageCheckAttempts = appSetting.getPrintPageCheckAttempts();
		this.printerExecutionTimeout = appSetting.getPrinterExecutionTimeout();
		logger.debug("printDPI: " + this.printDpi + ", printPageCheckAttempts: " + this.printPageCheckAttempts + ", printerExecutionTimeout: " + this.printerExecutionTimeout);
	}

	public final void print(final String url, 
			final String outputFilePath, 
			final String delay,
			final String sessionId,
			PageOrientation orientation,
			PageSize pageSize) throws DpiAwarenessException, PrintException {

		String rasterize = servletContext.getRealPath("WEB-INF/" + MdxQueries.printName + "/scripts/with-session.js"); 

		// Missing orientation and page size default to landscape A4.
		if (orientation == null) {
			orientation = PageOrientation.LANDSCAPE;
		}

		if (pageSize == null) {
			pageSize = PageSize.A4;
		}

		PhantomJsCommand command = PhantomJsCommand.builder()
				.phantomJsPath(phantomJsPath)
				.commandLineOptions(new String[]{"-platform windows:dpiawareness=0"})
				.build();
		// The timeout value from settings is taken as seconds.
		PhantomJsExecutor executor = new PhantomJsExecutor(command, new Timeout(printerExecutionTimeout, TimeUnit.SECONDS));


		String out = "";
		try {
			Future<String> result = executor.execute(
					new File(rasterize), 
					quote(url), 
					quote(outputFilePath),
					quote(delay),
					quote(sessionId),
					orientation.toString().toLowerCase(),
					pageSize.toString().toUpperCase(),
					String.valueOf(this.printDpi),
					String.valueOf(this.printPageCheckAttempts));

			// Blocks until result is available
			out = result.get();

			if(out != null){
				// This check comes first, so that failure text becomes DpiAwarenessException
				// rather than a PrintException.
				if(out.indexOf("SetProcessDpiAwareness failed") != -1){
					throw new DpiAwarenessException(out);
				}

				if (StringUtils.isNotEmpty(out)) {
					logger.debug("PrintOutput...");
					logger.debug(out);
					logger.debug("PrintOutput... END");
				}
			}
		} catch (DpiAwarenessException ex) {
			// Rethrown as it is, so the general catch below does not wrap it.
			throw ex;
		} catch(Exception ex){
			// Errors from execute or get, such as interruption or a failed execution, are wrapped
			// here.
			throw new PrintException("Unable to create PDF", ex);
		}

		// Any non-empty output is treated as an error message, including output that was just
		// logged.
		if (!StringUtils.isEmpty(out)) {
			throw new PrintException(out);
		}
	}



	/**
	 * Wraps the argument in double quotes without escaping, so abc becomes "abc".
	 */
	private static String quote(String arg) {
		return "\"" + arg + "\"";
	}
}
