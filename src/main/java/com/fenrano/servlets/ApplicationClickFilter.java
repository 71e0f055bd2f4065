package com.fenrano.servlets;

import com.fenrano.rest.api.pojo.AppSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Adds browser security headers to every response except those whose URI ends with an ignored
 * suffix.
 */
public class ApplicationClickFilter implements Filter {
    private final Logger logger = LogManager.getLogger("ApplicationClickFilter");

    private boolean isEnabled = true;
    private List<String> ignoredUrls = new ArrayList<String>();

    @Override
    public void init(final FilterConfig fConfig) {
        this.isEnabled = AppSetting.open(fConfig.getServletContext()).getEnableClickJackingFilter();

        if (isEnabled == false) {
            logger.warn("Security for Clickjacking is DISABLED.");
            return;
        }

        // Runs only when the filter is enabled, and needs the "ignoredURLs" init parameter,
        // because a missing one would throw here. Each comma-separated entry is trimmed.
        for (String ignoredUrl : fConfig.getInitParameter("ignoredURLs").split(",")) {
            this.ignoredUrls.add(ignoredUrl.trim());
        }

        logger.debug("Security for Clickjacking is ENABLED.");
    }

    @Override
    public void destroy() {
    }

    /**
     * Matches a suffix without regard to case, so an entry like ".css" skips every stylesheet URI.
     */
    private boolean ignore(final String urlToCheck) {
        boolean found = false;
        Iterator<String> it = ignoredUrls.iterator();
        while (it.hasNext()) {
            if (StringUtils.endsWithIgnoreCase(urlToCheck, it.next()) == true) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // When the filter is disabled or the URI is skipped, no headers are added, but the request
        // still goes on down the chain.
        if (isEnabled) {
            if (ignore(request.getRequestURI())) {
                logger.debug("Skipped " + request.getRequestURI());
            } else {
                // Tells browsers not to guess the content type of the response
                response.addHeader("X-Content-Type-Options", "nosniff");

                // This response header can be used to indicate whether a browser
                // should be allowed to render a page in a "<frame>", "<iframe>"
                // or "<object>" .
                // Sites can use this to avoid clickjacking attacks, by ensuring
                // that their content is not embedded into other sites.
                response.addHeader("X-Frame-Options", "SAMEORIGIN");

                // This header enables the Cross-site scripting (XSS) filter
                // built into most recent web browsers.
                response.addHeader("X-XSS-Protection", "1; mode=block");
            }
        }

        // Always called, so this filter never blocks a request.
        chain.doFilter(req, res);
    }

}
