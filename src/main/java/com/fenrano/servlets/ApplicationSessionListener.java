/*
 * When an HTTP session ends, logs out every TM1 session that the proxy stored in it. The proxy
 * session keeps user sessions keyed by instance name. Each name is matched, ignoring case, against
 * the instances cached on the servlet context to find that instance's REST base URL. sendLogout
 * then posts to ActiveSession/tm1.Close with the TM1SessionId cookie, and falls back to a GET on
 * /api/logout when the close call fails. If the context holds no instances list, nothing is sent.
 */
package com.fenrano.servlets;

import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.api.InstanceAction;
import com.fenrano.rest.api.pojo.Instance;
import com.fenrano.rest.api.pojo.Session;

import java.util.Iterator;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

import okhttp3.HttpUrl;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ApplicationSessionListener implements HttpSessionListener {
    private final Logger logger = LogManager.getLogger("ApplicationSessionListener");
     
    @Override
    public void sessionCreated(HttpSessionEvent event) {
        // nothing to do
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        HttpProxySession proxySession = (HttpProxySession) event.getSession().getAttribute(HttpProxySession.PROXY_SESSION_KEY);
        if (proxySession != null) {
            if (proxySession.getUserSessions() != null && proxySession.getUserSessions().size() > 0) {
                 // The instances are read from the context attribute, not reloaded, so if that
                 // attribute was never set, no logout is attempted.
                 Instance[] instances = (Instance[]) event.getSession().getServletContext().getAttribute(InstanceAction.INSTANCE_KEY);
                if (instances == null)
                    return;

                logger.debug("Instances Found");
                String restUri, instanceName;
                Session proxyUserSession;
                Iterator<String> keys = proxySession.getUserSessions().keySet().iterator();
                while (keys.hasNext()) {
                    instanceName = keys.next();
                    proxyUserSession = proxySession.getUserSessions().get(instanceName);

                    // Names with no matching instance, and instances with an empty REST URI, are
                    // skipped without logging.
                    restUri = this.getTM1RestUri(instances, instanceName);
                    if (restUri != null && restUri.length() > 0) {
                        // The URI is trimmed so that surrounding spaces do not end up inside the
                        // logout URLs built from it.
                        restUri = restUri.trim();
                        logger.debug("Instance: " + instanceName + ", REST: " + restUri);
                        this.sendLogout(restUri, proxyUserSession.getTm1SessionId());
                    }
                }
            }
        }
    }
    
    private String getTM1RestUri(final Instance[] instances, final String instanceName) {
        if (instances != null) {
            for (Instance instance : instances) {
                if (instance.name.equalsIgnoreCase(instanceName))
                    return instance.restUri;
            }
        }
        
        return null;
    }
    
    private void sendLogout(final String tm1RestUrl, final String tm1SessionId) {
        // isClosed records whether the ActiveSession close succeeded. The traditional logout runs
        // when that call returned a status of 400 or above or threw.
        boolean isClosed = false;
        
        try {
            // OkHttp's HttpUrl.parse returns null for a string it cannot parse. The exception that
            // follows lands in the catch below, so the fallback attempt still runs.
            HttpUrl httpUrl = HttpUrl.parse(tm1RestUrl + "/api/v1/ActiveSession/tm1.Close");
            HttpRequest request = HttpRequest.post(httpUrl.toString());
            this.addHeaders(request, tm1SessionId);
            HttpResponse response = request.send();
            // Any status of 400 or above counts as a failed close, and the response body is logged
            // to help diagnose it.
            if (response.statusCode() >= 400) {
                logger.debug("Error Closing.. (ActiveSession): " + response.body());
            } else {
                isClosed = true;
                logger.debug("Successfully Logout via ActiveSession!");
            }
            
            response.close();
        } catch (Exception e) {
            logger.warn("Unable to send logout to TM1 via ActiveSession", e);
        }

        try {
            if (isClosed == false) {
                HttpUrl httpUrl = HttpUrl.parse(tm1RestUrl + "/api/logout");
                HttpRequest request = HttpRequest.get(httpUrl.toString());
                this.addHeaders(request, tm1SessionId);
                HttpResponse response = request.send();
                if (response.statusCode() >= 400) {
                    logger.debug("Error Closing (logout)");
                } else {
                    logger.debug("Successfully Logout!");
                }

                response.close();
            }
        } catch (Exception e) {
            logger.error("Unable to send logout to TM1 via traditional way", e);
        }
    }
    
    /**
     * Both logout requests carry the same headers. The TM1 session is identified only by the
     * TM1SessionId cookie value.
     */
    private void addHeaders(final HttpRequest request, final String tm1SessionId) {
        request.header("Content-Type", "application/json; charset=utf-8");
        request.header("Accept", "application/json");
        request.header("Pragma", "no-cache");
        request.header("Cache-Control", "no-cache");
        request.header("Cookie", "TM1SessionId=" + tm1SessionId);
    }

}
