/*
 * Forwards an incoming servlet request to a server instance as a REST call and maps the reply to a
 * JsonResult. processRestRequest rebuilds the target path from the path segments and the request's
 * query string and collects the custom headers that carry the prefix. It then dispatches on the
 * HTTP method to the matching execute helper and throws any non-success reply as an ApiException.
 */
package com.fenrano.rest.api;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.google.gson.JsonParser;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class RestRequestHandler extends ActionBase {

    public static final String API_PATH = "/api/rest";

    private final Logger logger = LogManager.getLogger("RESTAPIActionBase");

    /**
     * Header name prefix, matched without regard to case and stripped before forwarding.
     */
    private static final String CUSTOM_HEADER = "customrestheader-";

    @SneakyThrows
    protected JsonResult processRestRequest(String instance, HttpMethod method, String requestData,
            String... requestedPath) {

        if (logger.isDebugEnabled()) {
            logger.debug("Request on instance [" + instance + "], for url [" + StringUtils.join(requestedPath, "/")
                    + "] and data [" + requestData + "]");
        }

        StringBuilder pathWithQueryParams = new StringBuilder();
        // Example: segments "Cubes('Sales')" and "Views" with query "$top=5" give
        // "/Cubes('Sales')/Views?$top=5".
        pathWithQueryParams.append("/" + StringUtils.join(requestedPath, "/"));

        String queryString;
        if (StringUtils.isNotEmpty(queryString = request.getQueryString())) {
            pathWithQueryParams.append("?" + queryString);
        }

        Response response;

        // Look for Custom Headers
        Map<String, String> requestHeaders = null;
        // requestHeaders stays null when no header name matches, so the helpers receive null
        // rather than an empty map.
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {

            String headern = headerNames.nextElement();

            // We will check if the header name contains our custom request header definition
            if (headern.toLowerCase().startsWith(CUSTOM_HEADER)) {

                // Log
                logger.debug("Custom Header Found -> " + headern + ":" + request.getHeader(headern));

                // Init map if null
                if (requestHeaders == null)
                    requestHeaders = new HashMap<String, String>();

                // Only the prefix is cut and the rest keeps its case: "CustomRestHeader-Foo: x" is
                // forwarded as "Foo: x". getHeader supplies only the first value of that header.
                requestHeaders.put(headern.substring(CUSTOM_HEADER.length()), request.getHeader(headern));
            }
        }

        // GET method
        if (method.equals(HttpMethod.GET)) {

            response = executeGetWithCustomheaders(instance, pathWithQueryParams.toString(), requestHeaders);

        } else if (method.equals(HttpMethod.POST)) {

            // POST and PATCH parse requestData as JSON first, so malformed JSON fails before any
            // call is made.
            response = executePost(instance, pathWithQueryParams.toString(), JsonParser.parseString(requestData), false, requestHeaders);

        } else if (method.equals(HttpMethod.PATCH)) {

            response = executePatch(instance, pathWithQueryParams.toString(), JsonParser.parseString(requestData), requestHeaders);

        } else if (method.equals(HttpMethod.DELETE)) {

            response = executeDelete(instance, pathWithQueryParams.toString(), requestHeaders);
        } else {

            // we are not suppose to reach this code
            throw new ApiException(JsonResult.error(400, "Unsupported method"));
        }

        // Success returns the server's status and raw body unchanged; any other status is thrown
        // with that same status and body.
        if (response.isSuccessful()) {
            return JsonResult.success(response.code(), response.body().bytes());
        } else {
            throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
        }
    }
}
