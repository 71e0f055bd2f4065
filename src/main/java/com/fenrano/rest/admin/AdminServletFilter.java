/*
 * Lets a request through only if it is the login path or its proxy session holds an app user. The
 * servlet path is read and compared with the login path, and a match goes straight down the chain.
 * Any other path continues only when there is a user. Without one, the chain is never called and
 * the response becomes a 403 with a JSON error body, whose text comes from the bundle key
 * UNAUTHORISED.
 */
package com.fenrano.rest.admin;

import com.fenrano.MessageBundle;
import com.fenrano.rest.Helper;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jodd.servlet.DispatcherUtil;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Rejects admin API requests that have no logged in user, except the login request itself.
 */
public class AdminServletFilter implements Filter {

    private final Logger logger = LogManager.getLogger("AdminServletFilter");

    @Override
    public void destroy() {
    }

    @Override
    @SneakyThrows
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain){
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        String path = DispatcherUtil.getServletPath(request);

        logger.debug("Filtered Path: " + path);

        // Exact, case-sensitive match, so any other spelling of the login path, such as one with a
        // trailing slash, is treated as protected.
        if (!path.equals("/api/admin/sessions/login")) {
            HttpProxySession session = HttpProxySession.getSession(request);
            //validate current logged in user
            if (session.getAppUser() == null) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.setCharacterEncoding("utf-8");
                response.setContentType("application/json");

                Gson gson = Helper.buildGson();
                // The same 403 code is used for the status and inside the JSON body.
                JsonResult result = JsonResult.error(HttpServletResponse.SC_FORBIDDEN, MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED"));

                // try-with-resources closes the stream after the body is written, which commits
                // the response; nothing else writes to it afterwards.
                try (ServletOutputStream os = response.getOutputStream()){
                    os.write(gson.toJson(result).getBytes(StandardCharsets.UTF_8));
                }
            }
            else{
                chain.doFilter(req, res);
            }
        }
        else{
            //login request, skip filter
            chain.doFilter(req, res);
        }
    }

    @Override
    public void init(FilterConfig filterConfig){
    }

}
