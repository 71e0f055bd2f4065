/*
 * Checks same-origin headers on requests that already have a session, but only when the app
 * settings enable the security check; any other request passes straight to the chain. Outside
 * /api/rest only GET and POST are accepted. After that, a Referer and a Host must be present, and
 * the Referer must start with the scheme, the host (X-Forwarded-Host when non-empty, else Host)
 * and the context path. Failures answer 401 with a JSON error body and stop the chain.
 */
package com.fenrano.rest;

import com.fenrano.rest.api.HttpMethod;
import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.AppSetting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A Servlet Filter that, for requests with a session, checks the HTTP method and the
 * origin, referer and host headers when the security check is enabled.
 */
public class RestSecurityFilter implements Filter {

	private final Logger logger = LogManager.getLogger("RestSecurityFilter");

	@Override
	public void destroy() {
		logger.debug("destroy()");
		
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		
		// Passing false means the filter never creates a session; without an existing one, no
		// check runs.
		HttpSession session = request.getSession(false);
		if (session != null && AppSetting.open(request.getServletContext()).getEnableSecurityCheck()){
			boolean isAuthorised = true;
			
			// Methods other than GET and POST outside /api/rest are rejected at once, before any
			// header check; under /api/rest any method passes this step.
			if (!HttpMethod.GET.toString().equalsIgnoreCase(request.getMethod()) && !HttpMethod.POST.toString().equalsIgnoreCase(request.getMethod()) && !StringUtils.startsWithIgnoreCase(request.getServletPath(), "/api/rest")){
				logger.error("[" + request.getMethod() + "] METHOD NOT ALLOWED by URL [" + request.getRequestURL() + "].");
				sendErrorMessage(response, request.getMethod() + " METHOD Not Allowed.");
				return;
			}
			
			String originParam		= request.getHeader(MdxQueries.originHeader);
			String refererParam		= request.getHeader(MdxQueries.refererHeader);
			String hostParam		= request.getHeader(MdxQueries.hostHeader);
			String xForwardedHost	= request.getHeader(MdxQueries.forwardedHostHeader);
			
			String expected = null;
			String expectedForwarded	= null;
			// Each check below records its failure and sends an error, and all of them run before
			// the single return further down. A present Origin never makes up for a missing
			// Referer, because the next check rejects that case anyway.
			if (refererParam == null && originParam == null){
				logger.error("[" + request.getMethod() + "] UNKNOWN ORIGIN AND REFERER NOT ALLOWED. URL [" + request.getRequestURL() + "].");
				sendErrorMessage(response, "Unknown Origin and Referer. Not allowed.");
				isAuthorised = false;
			}
			if (refererParam == null){
				logger.error("[" + request.getMethod() + "] UNKNOWN REFERER NOT ALLOWED. URL [" + request.getRequestURL() + "].");
				sendErrorMessage(response, "Unknown Referer. Not allowed.");
				isAuthorised = false;
			}
			if (hostParam == null){
				logger.error("[" + request.getMethod() + "] UNKNOWN HOST NOT ALLOWED. URL [" + request.getRequestURL() + "].");
				sendErrorMessage(response, "Unknown Host. Not allowed.");
				isAuthorised = false;
			}
			if (xForwardedHost != null && xForwardedHost.length() > 0 ){
				expectedForwarded = request.getScheme() + "://" + xForwardedHost + request.getContextPath() + "/";
			} else {
				expected = request.getScheme() + "://" + hostParam + request.getContextPath() + "/";
			}
			// A null Referer always lands in the else branch.
			if ((expected != null && refererParam != null && refererParam.startsWith(expected))
					|| (expectedForwarded != null && refererParam != null && refererParam.startsWith(expectedForwarded)) ){
				// okay
			} else {
				logger.error("[" + request.getMethod() + "] CORS NOT ALLOWED. URL [" + request.getRequestURL() + "].");
				sendErrorMessage(response, "CORS Not Allowed.");
				isAuthorised = false;
			}

			if (!isAuthorised) {
				// Logs all four header values once per rejected request, whichever checks failed.
				logger.error("Rejected with Headers - origin: " + originParam + ", referer: " + refererParam + ", host: "+ hostParam + ", xForwardedHost: " + xForwardedHost);
				return;
			}
		}
		chain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void init(FilterConfig config)  {
		logger.debug("init()");
	}
	
	private void sendErrorMessage(HttpServletResponse response, String msg) throws IOException {
		// Answers 401 with a UTF-8 JSON error body and closes the output stream.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MdxQueries.jsonContentType);    	

		JsonResult j = JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED, msg);
		try (ServletOutputStream out = response.getOutputStream()) {
			out.write(j.json);
		}
	}

}
