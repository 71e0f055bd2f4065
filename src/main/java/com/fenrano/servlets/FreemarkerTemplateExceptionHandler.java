/*
 * Handles FreeMarker template errors by logging the full exception and writing a short
 * HTML-escaped "{ ERROR: ... }" marker into the page at the point of failure. Because the handler
 * does not rethrow, rendering carries on after the marker.
 */
package com.fenrano.servlets;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FreemarkerTemplateExceptionHandler implements TemplateExceptionHandler {
	private final Logger logger = LogManager.getLogger(FreemarkerTemplateExceptionHandler.class.getSimpleName());

	@Override
	public void handleTemplateException(TemplateException te, Environment env, Writer out) {
		try {
			String err = te.getMessageWithoutStackTop();
			// Drops FreeMarker's "Tip:" advice and everything after it. A tip at index 0 is kept,
			// because the check needs a positive index.
			int tipTagIndex = err.indexOf("Tip:");
			if (tipTagIndex > 0) {
				err = err.substring(0, tipTagIndex);
			}
			logger.error("An error occurred in the template", te);
			// The error text goes into the page output at the point of failure, escaped as HTML.
			out.write("{ ERROR: " + StringEscapeUtils.escapeHtml4(err) + " }");
		} catch (IOException e) {
			logger.error("Unable to write template error to stream", e);
		}
	}

}
