/*
 * Gates requests by HTTP method before they reach later filters. A servlet path beginning with
 * /api/rest, in any case, must match an allowed rest path entry from the app settings by both
 * regex and method. Every other path needs its method in the list read from the allowedActions
 * init parameter. A rejected request gets a 403 with a JSON error body, and the chain is not
 * called.
 */
package com.fenrano.rest;

import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.RestPathEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A Servlet Filter that restricts REST API requests to the allowed rest paths of the app settings
 * and all other requests to the allowed HTTP methods given in the filter's init parameters.
 */
public class RestActionFilter implements Filter {

	private final Logger logger = LogManager.getLogger("RestActionFilter");
	
	/**
	 * Filled once by init; doFilter only reads it and compares against the upper-cased request
	 * method.
	 */
	private List<String> allowedActions = new ArrayList<String>();
	
	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		
		if (StringUtils.startsWithIgnoreCase(request.getServletPath(), "/api/rest")) {
			logger.debug("Rest-Path: " + request.getServletPath());	
			if (isPathAllowed(request, request.getMethod(), request.getServletPath())) {
				chain.doFilter(servletRequest, servletResponse);
			}
			else{
				sendErrorMessage(response, request.getMethod() + " " + request.getServletPath() + " ON RESTAPI IS NOT ALLOWED");
			}	
		}
		else{
			if (allowedActions.contains(request.getMethod().toUpperCase())) {
				chain.doFilter(servletRequest, servletResponse);
			}
			else{
				sendErrorMessage(response, request.getMethod() + " METHOD NOT ALLOWED");
			}
		}	
	}

	@Override
	public void init(FilterConfig config)  {
		// Values are split on commas and upper-cased but not trimmed, so names in the parameter
		// must have no spaces around them to match.
		for(String allowedAction : config.getInitParameter("allowedActions").split(",")){
			logger.debug("Allowed Method: " + allowedAction);
			allowedActions.add(allowedAction.toUpperCase());
		}		
	}
	
	private boolean isPathAllowed(HttpServletRequest request, String method, String requestPath){
		boolean isPathAllowed = false;
		boolean isMethodAllowed = false;
		
		try{
			StringBuilder sb = new StringBuilder();
			// Drops the 9-character /api/rest prefix, then the first segment after it:
			// /api/rest/mdx/cubes/x becomes /mdx/cubes/x, then /cubes/x, which is what the
			// patterns are matched against. With no second slash, indexOf gives -1, delete throws,
			// and the catch turns that into a rejection.
			sb.append(requestPath.substring(9));
			sb.delete(0, sb.indexOf("/", 1));
			
			for(RestPathEntry path : AppSetting.open(request.getServletContext()).getAllowedRestPaths()){
				// matches requires the whole remaining path to fit the pattern, and the method
				// compare ignores case.
				isPathAllowed = sb.toString().matches(path.getPath());
				isMethodAllowed = StringUtils.equalsIgnoreCase(path.getMethod(), method);
				
				// The loop stops at the first entry matching both; otherwise both flags are reset,
				// so a path match under one entry cannot combine with a method match from another.
				if (isMethodAllowed && isPathAllowed){
					break;
				}
				
				isPathAllowed = false;
				isMethodAllowed = false;
			}		
		} catch (Exception e) {
			// Any failure, including the settings lookup, leaves both flags false, so the request
			// is rejected.
			logger.error("Unable to parse URL: " + requestPath, e.fillInStackTrace());
		}	
		
		return isPathAllowed && isMethodAllowed;
	}
	
	private void sendErrorMessage(HttpServletResponse response, String msg) throws IOException {
		// Answers 403 with a UTF-8 JSON error body and closes the output stream.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MdxQueries.jsonContentType);    	

		JsonResult j = JsonResult.error(HttpServletResponse.SC_FORBIDDEN, msg);
		try (ServletOutputStream out = response.getOutputStream()) {
			out.write(j.json);
		}
	}

}
