/*
 * Base class for servlets that answer in JSON. Subclasses call returnJsonSuccess or
 * returnJsonError, which serialise the object with Gson and write it as UTF-8 application/json.
 * Success uses status 200 and every error uses 400.
 */
package com.fenrano.servlets;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseServlet extends HttpServlet {

    private static final long serialVersionUID = -811809410124188912L;

    protected static final String RESPONSE_ENCODING = "utf-8";
    protected static final String RESPONSE_FORMAT = "application/json";

    protected void returnJsonSuccess(final HttpServletResponse response, final Object object) throws IOException {
        // Status and headers are set before the stream is opened, because they cannot change once
        // body bytes are committed.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setCharacterEncoding(RESPONSE_ENCODING);
        response.setContentType(RESPONSE_FORMAT);

        // try-with-resources closes the stream after the write, which completes the response body.
        try (ServletOutputStream out = response.getOutputStream()) {
            out.write(Helper.buildGson().toJson(object).getBytes(StandardCharsets.UTF_8));
        }
    }

    protected void returnJsonError(final HttpServletResponse response) throws IOException {
        // With no payload, the error body is a 400 result with an empty message.
        this.returnJsonError(response, JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, ""));
    }

    protected void returnJsonError(final HttpServletResponse response, final Object object) throws IOException {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setCharacterEncoding(RESPONSE_ENCODING);
        response.setContentType(RESPONSE_FORMAT);

        // An ApiException supplies its own serialised JSON bytes, which are written as they are.
        // Any other object is serialised with Gson.
        if (object instanceof ApiException) {
            response.getOutputStream().write(((ApiException) object).getJson());
        } else {
            try (ServletOutputStream out = response.getOutputStream()) {
                out.write(Helper.buildGson().toJson(object).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

}
