/*
 * Routes requests into a Madvoc web application and turns its exceptions into JSON error
 * responses. init reuses a Madvoc instance already bound to the servlet context, or creates,
 * configures and starts one, and doFilter then asks its controller to handle the servlet path. A
 * path the controller returns as unhandled goes through processUnhandledPath and, if it is still
 * non-null, continues down the filter chain.
 */
package com.fenrano.rest;

import com.fenrano.rest.api.MdxQueries;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jodd.madvoc.Madvoc;
import jodd.madvoc.MadvocResponseWrapper;
import jodd.madvoc.component.MadvocController;
import jodd.servlet.DispatcherUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A Servlet Filter that hands requests to the Madvoc controller and writes failures as JSON.
 */
public class RestServletFilter implements Filter {
	private final Logger logger = LogManager.getLogger("RestServletFilter");
	
	protected Madvoc madvoc;
	protected MadvocController madvocController;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		ServletContext servletContext = filterConfig.getServletContext();
		// A new instance is created and started here only when none is found, and any startup
		// failure is wrapped in a ServletException.
		madvoc = Madvoc.get(servletContext);
		if (madvoc == null) {
			madvoc = createMadvoc(filterConfig);

			try {
				madvoc.startNewWebApplication(servletContext);
			} catch (Exception ioex) {
				throw new ServletException("Madvoc web application error", ioex);
			}
		}

		madvocController = madvoc.getMadvocController();
	}

	/**
	 * Subclass hook that builds a Madvoc configured from the filter's init parameters.
	 */
	protected Madvoc createMadvoc(FilterConfig filterConfig) {
		Madvoc m = new Madvoc();
		m.configure(filterConfig);
		return m;
	}

	@Override
	public void destroy() {
		// Stops whichever instance init obtained, including one that was found in the context.
		madvoc.stopWebApplication();
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String actionPath = DispatcherUtil.getServletPath(request);

		try {
			MadvocResponseWrapper responseWrapper = new MadvocResponseWrapper(httpResponse);
			
			// Returns null once the controller has handled the request; otherwise the returned
			// path is used by the code after the catch blocks.
			actionPath =  madvocController.invoke(actionPath, request, responseWrapper);
		} catch (ApiException ape) {
			httpResponse.setStatus(ape.getStatusCode());
			httpResponse.setCharacterEncoding("utf-8");
			httpResponse.setContentType("application/json");
			// A 401 or 302 gets a fixed message instead of the exception's own JSON, and a CSRF
			// token header that is already set on the response is blanked.
			if (ape.getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED || ape.getStatusCode() == HttpServletResponse.SC_FOUND) { // 401 or 302
				JsonResult j = JsonResult.error(ape.getStatusCode(),ape.getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED ? "Not authorised to view this resource" : "Redirect Found." );
				if(httpResponse.containsHeader(MdxQueries.csrfTokenHeader)) {
					httpResponse.setHeader(MdxQueries.csrfTokenHeader, "");
				}
				try (ServletOutputStream out = httpResponse.getOutputStream()) {
					out.write(j.json);
				}
			} else {
				try (ServletOutputStream out = httpResponse.getOutputStream()) {
					// Any other status sends the JSON bytes prepared by the exception, under the
					// status it carries.
					out.write(ape.getJson());
				}
			}
			return;
		} catch (Exception ex) {
			// actionPath still holds the servlet path here, because invoke did not return; the
			// client receives 500 with the exception message.
			logger.error("Invoking action path failed: " + actionPath, ex);
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			httpResponse.setCharacterEncoding("utf-8");
			httpResponse.setContentType("application/json");
			JsonResult j = JsonResult.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			try (ServletOutputStream out = httpResponse.getOutputStream()) {
				out.write(j.json);
			}
			return;
		}

		if (actionPath != null) {// action path unprocessed
			// process resource path
			actionPath = processUnhandledPath(actionPath, servletRequest, response);

			if (actionPath != null) {
				// continue with servlet chain
				chain.doFilter(request, httpResponse);
			}
		}
	}

	/**
	 * Callback invoked when resource path is passed out as result of filter processing.
	 */
	protected String processUnhandledPath(String actionPath, ServletRequest request, ServletResponse response) {
		return actionPath;
	}

}
