/*
 * Signs a REST instance in by one of three routes: an OIDC password grant, an OIDC
 * authorization-code exchange, or a Windows Negotiate handshake. It also obtains a TM1Web
 * credential, either a CAM passport cookie from a Cognos dispatcher or a session token from a
 * TM1Web login. Each login route tests its new credentials with a GET of /Configuration, and that
 * request's outcome becomes the JsonResult. The Windows route first probes with executeGet, then
 * runs sendConfigurationGETRequest and getContinueToken in a loop, and stores the TM1SessionId
 * cookie in the HttpProxySession only after the handshake succeeds.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.OidcHelper;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.Configuration;
import com.fenrano.rest.api.pojo.Instance;
import com.fenrano.rest.api.pojo.OIDCAuthorizeFlow;
import com.fenrano.rest.api.pojo.OIDCConfiguration;
import com.fenrano.rest.api.pojo.OIDCToken;
import com.fenrano.rest.api.pojo.OIDCWellKnownConfiguration;
import com.fenrano.rest.api.pojo.SessionLogin;
import com.fenrano.rest.api.pojo.TM1WebCredential;
import com.fenrano.rest.api.pojo.TM1WebReply;
import com.google.gson.Gson;
import com.sun.jna.platform.win32.Sspi;

import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jodd.http.Cookie;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import waffle.windows.auth.IWindowsCredentialsHandle;
import waffle.windows.auth.impl.WindowsAccountImpl;
import waffle.windows.auth.impl.WindowsCredentialsHandleImpl;
import waffle.windows.auth.impl.WindowsSecurityContextImpl;

public class SessionActionBase extends TokenActionBase {
    private final Logger         logger      = LogManager.getLogger("SessionActionBase");

    /**
     * To initialise TM1Web Credentials, either through an IBM Cognos login
     * (CAMPassport) or through a TM1Web login (SessionToken).
     *
     * @param instance
     *            instance name
     * @return the TM1Web credential, or null if none could be obtained
     */
    protected TM1WebCredential initTM1WebCredential(final String instance,
            Configuration configuration,
            String authorizationHeader) {
        // Stays null unless one of the two login branches below gets a 2xx reply, so callers must
        // treat null as meaning no TM1Web credential.
        TM1WebCredential tm1WebCredential = null;
        try {
            Instance         _instance = InstanceAction.instanceByName(request, instance);
            // Runs only when the instance has a TM1Web address, asks for login at the server, uses
            // neither CAM nor Windows SSO, and the caller sent an Authorization header; otherwise
            // null is returned without any request being sent.
            if ((StringUtils.isNotEmpty(_instance.tm1WebUri)) &&
                    (_instance.tm1WebLoginAtServer) &&
                    (!_instance.useSSOWithCAM) &&
                    (!_instance.useSSOWithWindowsAuthentication) &&
                    (StringUtils.isNotEmpty(authorizationHeader))) {
                // Credentials are decoded as user:password[:namespace]
                String   credentials = new String(Base64.getDecoder().decode(authorizationHeader.split(" ")[1]));
                // The header is read as a scheme, one space and Base64 text, and the second
                // space-separated part is decoded. Splitting on every colon gives three elements
                // for u:p:ns, two for u:p and one for u alone.
                String[] elements    = credentials.split(":");

                // A dispatcher URI plus at least one configured CAM namespace selects the Cognos
                // logon; the namespace itself is read from the third credential element, not from
                // camNamespaces.
                if ((StringUtils.isNotEmpty(_instance.dispatcherURI)) &&
                        (null != _instance.camNamespaces) &&
                        (_instance.camNamespaces.length > 0)) {
                    // Posts a logonAs form to the dispatcher, with an Origin header taken from the
                    // TM1Web address.
                    HttpRequest httpRequest = HttpRequest.post(_instance.dispatcherURI);

                    httpRequest.header("Content-Type", "application/x-www-form-urlencoded");
                    httpRequest.header("Origin", getWebOrigin(_instance.tm1WebUri.trim()));

                    Map<String, Object> params = new HashMap<>();

                    params.put("CAMNamespace", elements[2]);
                    params.put("CAMUsername", elements[0]);
                    params.put("CAMPassword", elements[1]);
                    params.put("h_CAM_action", "logonAs");
                    httpRequest.form(params);

                    HttpResponse httpResponse = httpRequest.send();

                    // Only a 2xx reply is searched. The first cookie named cam_passport, in any
                    // letter case, becomes the credential and ends the search; without such a
                    // cookie the result stays null.
                    if ((httpResponse.statusCode() >= 200) && (httpResponse.statusCode() < 300)) {
                        logger.debug("Cognos: " + httpResponse.body());

                        Cookie[] cookies = httpResponse.cookies();

                        for (Cookie cookie : cookies) {
                            logger.debug("Cookie: " + cookie);

                            if (StringUtils.equalsIgnoreCase(cookie.getName(), "cam_passport")) {
                                tm1WebCredential = new TM1WebCredential();
                                tm1WebCredential.CAMPassport = cookie.getValue();
                                break;
                            }
                        }
                    }
                    // Reached whether or not a passport was found.
                    httpResponse.close();
                } else if ((StringUtils.isNotEmpty(_instance.tm1WebUri)) &&
                        (elements.length <= 2)) {
                    // Log in to TM1Web directly to obtain a session token
                    HttpRequest httpRequest = HttpRequest.post(_instance.tm1WebUri.trim() +
                            "/dwrx/jsonp/TM1Service/login");

                    httpRequest.header("Content-Type", "application/x-www-form-urlencoded");
                    httpRequest.header("Origin", getWebOrigin(_instance.tm1WebUri.trim()));

                    Map<String, Object> params = new HashMap<>();

                    // The TM1Web login form sends the admin host and server name from
                    // configuration, then the user and password, as param0 to param3.
                    params.put("param0", configuration.AdminHost);
                    params.put("param1", configuration.ServerName);
                    params.put("param2", elements[0]);
                    // A header holding only a user name (one element) sends an empty password;
                    // with two elements, the second one is the password.
                    params.put("param3", (elements.length == 2) ? elements[1] : "");
                    httpRequest.form(params);

                    HttpResponse httpResponse = httpRequest.send();

                    if ((httpResponse.statusCode() >= 200) && (httpResponse.statusCode() < 300)) {
                        logger.debug("TM1Web: " + httpResponse.body());

                        Gson       gson      = Helper.buildGson();
                        // The reply JSON is parsed into a TM1WebReply, and its sessionToken
                        // becomes the credential's SessionToken.
                        TM1WebReply tm1WebReply = gson.fromJson(httpResponse.body(), TM1WebReply.class);
                        tm1WebCredential = new TM1WebCredential();
                        tm1WebCredential.SessionToken = tm1WebReply.getReply().sessionToken;
                    }
                    httpResponse.close();
                }
            }
        } catch (Exception error) {
            // Any failure, such as a header without a space, a payload that is not Base64, too few
            // credential elements or a network error, is logged with a localised message, and null
            // is returned instead of the exception propagating.
            logger.error(MessageBundle.getMessage(request.getServletContext(), "UNABLETOLOGINTM1WEB"),
                    error);
        }
        return tm1WebCredential;
    }

    @SneakyThrows
    protected JsonResult loginWithOIDC_ROPG(String instance,
            SessionLogin sessionLogin) {
        logger.debug("OIDC_ROPG_LoginFlow");
        // only integrated security mode 1 is supported by this flow
        if (sessionLogin.getIntegratedSecurityMode() != 1) {
            logger.error("OIDC_ROPG_LoginFlow_UNSUPPORTEDMODEERROR");
            // Any other mode is refused with a 400 that names the mode.
            throw new ApiException(JsonResult.error(400,"Unknown Security Mode - " + sessionLogin.getIntegratedSecurityMode()));
        }

        OIDCConfiguration configuration = OidcHelper.loadConfiguration(request, instance);
        // An empty discovery endpoint means OIDC is not set up for the instance, and the flow
        // stops with a 400 carrying the SESSIONOIDCCONFIGMISSING key.
        if (StringUtils.isNotEmpty(configuration.discoveryEndpoint)) {
            // The caller's Authorization header is handed to OidcHelper, which returns the token
            // pair.
            OIDCToken oidcToken = OidcHelper.fetchToken(request, instance, sessionLogin.getAuthorizationHeader());

            Map<String,
                String> headers = new HashMap<String, String>();
            // The access token is sent as a Bearer token and the ID token in the OIDC-Id-Token
            // header; a successful /Configuration read with these headers is what counts as a
            // login.
            headers.put("Authorization", "Bearer " + oidcToken.access_token);
            headers.put("OIDC-Id-Token", oidcToken.id_token);
            Response response = executeGetWithCustomheaders(instance, "/Configuration", headers);
            if (response.isSuccessful()) {
                return JsonResult.success();
            } else {
                // On failure, the REST server's status and raw body are passed straight back to
                // the client.
                return JsonResult.error(response.code(), response.body().bytes());
            }
        } else {
            throw new ApiException(JsonResult.error(400,"SESSIONOIDCCONFIGMISSING" ));
        }
    }
    
    /**
     * Logs every response header at debug level; it is called after each Negotiate round trip.
     */
    private void displayHeaders(HttpResponse httpResponse) {
        // display HTTP headers for debugging
        Iterator<Map.Entry<String,
                String>> headers = httpResponse.headers().iterator();
        while (headers.hasNext()) {
            Map.Entry<String,
                    String> entry = headers.next();
            logger.debug("[HTTP] response header -> " + entry.getKey() + ":" + entry.getValue());
        }
    }

    /**
     * Extract the ContinueToken from the response
     * 
     * @param httpResponse HTTP Response
     * @return ContinueToken if found, NULL if no Token found.
     */
    private String getContinueToken(HttpResponse httpResponse) {
        // Returns the part after the first space of the first www-authenticate header, matched in
        // any case, that has such a part; for a value of Negotiate, a space and a token, that is
        // the token. A bare Negotiate header is skipped, so null means the server sent no
        // continuation.
        String token = null;
        for (Map.Entry<String,
                String> entry : httpResponse.headers()) {
            if (entry.getKey().equalsIgnoreCase("www-authenticate")) {
                if (entry.getValue().split(" ").length > 1) {
                    token = entry.getValue().split(" ")[1];
                    break;
                }
            }
        }
        return token;
    }
    
    /**
     * Sends one GET of /api/v1/Configuration to the instance's REST address with keep-alive on. It
     * attaches a TM1SessionId cookie and an Authorization header made of securityPackage, a space
     * and token, each only when that value is non-empty. Passing the previous response reuses its
     * connection, which a Negotiate handshake needs because it is bound to one connection. With
     * closeResponse false, the returned response stays open for that reuse, and the caller must
     * close it.
     */
    protected HttpResponse sendConfigurationGETRequest(
            HttpResponse httpResponse,
            boolean closeResponse,
            String instance,
            String tm1SessionId,
            String token,
            String securityPackage) {
        logger.debug("[HTTP] tm1SessionId: " + tm1SessionId + ", token: " + token);
        Instance    _instance     = InstanceAction.instanceByName(request, instance);
        logger.debug("[HTTP] REST: " + _instance.restUri + "/api/v1");
        HttpRequest httpRequest = HttpRequest.get(_instance.restUri + "/api/v1/Configuration");
        httpRequest.connectionKeepAlive(true);
        if (StringUtils.isNotEmpty(tm1SessionId)) {
            httpRequest.header("Cookie", "TM1SessionId=" + tm1SessionId);
        }
        if (StringUtils.isNotEmpty(token)) {
            httpRequest.header("Authorization", securityPackage + " " + token);
        }
        // display HTTP headers for debugging
        Iterator<Map.Entry<String,
                String>> headers = httpRequest.headers().iterator();
        while (headers.hasNext()) {
            Map.Entry<String,
                    String> entry = headers.next();
            logger.debug("[HTTP] request header -> " + entry.getKey() + ":" + entry.getValue());
        }
        HttpResponse response;
        // With no earlier response, a fresh keep-alive connection is opened; otherwise keepAlive
        // takes over the earlier response's connection.
        if (null == httpResponse) {
            response = httpRequest.connectionKeepAlive(true).send();
        } else {
            response = httpRequest.keepAlive(httpResponse, true).send();
        }
        logger.debug("[HTTP] StatusCode: " + response.statusCode());
        displayHeaders(response);
        // Closing here releases the connection, so pass true only when no further round trip will
        // follow.
        if (closeResponse) {
            response.close();
        }
        return response;
    }

    @SneakyThrows
    protected JsonResult loginWithWindowsAuthentication(String instance) {
        logger.debug("Windows Authentication Login: " + instance);
        HttpProxySession proxySession   = HttpProxySession.getSession(request);
        // One request to see if authentication is needed
        Response         checkResponse = executeGet(instance, "/Configuration");
        // Only a 401 starts the handshake. A success status means the session already works, and
        // any other status falls through to the final 400.
        if (checkResponse.code() == 401) { // unauthorized
            int loginResult = checkResponse.code();
            // The 401 reply's Set-Cookie is parsed against the instance's /Configuration URL to
            // get the TM1SessionId value, which every handshake request sends back.
            String tm1SessionId = checkResponse.setCookie();
            Instance         _instance  = InstanceAction.instanceByName(request, instance);
            okhttp3.Cookie   cookie    = okhttp3.Cookie.parse(_instance.restUrl("/Configuration"), tm1SessionId);
            logger.debug("cookie: " + cookie);
            tm1SessionId = cookie.value();
            // Attempts are counted from 1, and the loop condition pre-increments, so at most 10
            // rounds run: after round 10 the counter becomes 11 and the loop stops.
            int                         integratedAttempts = 1;
            boolean                     success            = false;
            IWindowsCredentialsHandle   clientCredentials  = null;
            WindowsSecurityContextImpl   clientContext      = null;
            String                      continueToken      = null;
            HttpResponse                authResponse       = null;
            JsonResult                  jsonResult         = null;
            try {
                // get the user
                String remoteUserId = request.getRemoteUser();
                logger.debug("User: " + remoteUserId);
                // Without a remote user name, no security context can be built. The principal, the
                // remote user and the process's own Windows account are logged for diagnosis, then
                // a 400 is thrown, and the finally block still runs.
                if (StringUtils.isEmpty(remoteUserId)) {
                    if (null != request.getUserPrincipal()) {
                        logger.error("UserViaPrincipal: " + request.getUserPrincipal().getName());
                    }
                    logger.error("UserViaRemote: " + request.getRemoteUser());
                    logger.error("UserViaWaffle: " + WindowsAccountImpl.getCurrentUsername());
                    throw new ApiException(JsonResult.error(400,"Windows user cannot be identified!" ));
                }
                // get credentials handle for the user
                clientCredentials = WindowsCredentialsHandleImpl.getCurrent("Negotiate");
                // Prepares the current process's Negotiate credentials handle; this handle and the
                // context below are disposed of in the finally block whatever happens.
                clientCredentials.initialize();
                // Create a security context for the user
                clientContext = new WindowsSecurityContextImpl();
                clientContext.setPrincipalName(remoteUserId);
                clientContext.setCredentialsHandle(clientCredentials);
                clientContext.setSecurityPackage("Negotiate");
                // Negotiate handshake, at most 10 attempts
                do {
                    logger.debug("[LOOP-" + integratedAttempts + "] START");
                    // Is this a continuation from an earlier authorize call?
                    byte[] tokenBuffer;
                    // From the second round on, the server's Base64 continuation token is decoded
                    // and passed as a SECBUFFER_TOKEN input together with the existing context
                    // handle, which moves the same handshake forward; the first round starts with
                    // no handle and no input.
                    if (StringUtils.isNotEmpty(continueToken)) {
                        logger.debug("[LOOP-" + integratedAttempts + "] ContinueTokenFound: " + continueToken);
                        tokenBuffer = java.util.Base64.getDecoder().decode(continueToken);
                        // Create a security buffer by describing an array of input buffers
                        Sspi.SecBufferDesc continueTokenBufferDecription = new Sspi.SecBufferDesc(Sspi.SECBUFFER_TOKEN,
                                tokenBuffer);
                        // use the token buffer from the last call to continue
                        clientContext.initialize(clientContext.getHandle(),
                                continueTokenBufferDecription, remoteUserId);
                        logger.debug("[LOOP-" + integratedAttempts + "] UsingContinueToken");
                    } else {
                        // no continuation
                        clientContext.initialize(null, null, remoteUserId);
                        logger.debug("[LOOP-" + integratedAttempts + "] UsingInitialToken");
                    }
                    // The token the context produced in this round is Base64-encoded and sent as
                    // the Negotiate Authorization value.
                    String tokenToUse   = Base64.getEncoder().encodeToString(clientContext.getToken());
                    logger.debug("[LOOP-" + integratedAttempts + "] Continue: " + clientContext.isContinue() + ", TokenToUse: " +
                            tokenToUse);
                    // The previous authResponse is passed so the connection is reused; the last
                    // one closes it below.
                    authResponse = sendConfigurationGETRequest(authResponse,
                            false, instance, tm1SessionId, tokenToUse,
                            "Negotiate");
                    // The continuation token and the status are both read from this round's
                    // response before the loop decides what to do next.
                    continueToken = getContinueToken(authResponse);
                    loginResult = authResponse.statusCode();
                    // A non-2xx reply without a continuation token cannot move the handshake
                    // forward, so it ends in a 400 instead of another round.
                    if ((authResponse.statusCode() >= 200) && (authResponse.statusCode() < 300)) {
                        // SUCCESS!
                        logger.debug("SUCCESS!");
                        logger.debug(authResponse.bodyText());
                    } else {
                        // RETRY!
                        if (StringUtils.isEmpty(continueToken)) {
                            // no token found!
                            throw new ApiException(JsonResult.error(400,"No Token FOUND FROM THE RESPONSE!" ));
                        }
                    }
                    // Any status from 200 to 399 ends the loop as a success; a 401 that carries a
                    // continuation token loops again.
                    success = ((loginResult >= 200) && (loginResult < 400));
                    logger.debug("[LOOP-" + integratedAttempts + "] END");
                } while ((!success) && (++integratedAttempts <= 10));
                // OK
                if (success) {
                    // The cookie from the first 401 is stored only now, after the handshake has
                    // succeeded.
                    proxySession.addCookie(instance, cookie);
                    // Make sure a valid authentication
                    Response  configurationResponse = executeGet(instance, "/Configuration");
                    // A plain /Configuration read without Negotiate headers confirms the session;
                    // if it fails, the server's status and body are thrown.
                    if (configurationResponse.isSuccessful()) {
                        jsonResult = JsonResult.success();
                    } else {
                        throw new ApiException(configurationResponse.code(), configurationResponse.body().bytes());
                    }
                }
            } finally {
                // Only the last handshake response is still held open for reuse, so it is closed
                // here together with the security context and the credentials handle.
                if (null != authResponse) {
                    authResponse.close();
                }
                if (null != clientContext) {
                    clientContext.dispose();
                }
                if (null != clientCredentials) {
                    clientCredentials.dispose();
                }
            }
            // Null here means the loop used up its attempts without a 200 to 399 status, so the
            // method falls through to the generic 400.
            if (null != jsonResult) {
                return jsonResult;
            }
        } else if (checkResponse.isSuccessful()) {
            // the session is already authenticated
            return JsonResult.success();
        }
        // Also reached when the probe returned neither a 401 nor a success status.
        return JsonResult.error(400,"Unable to authenticate via Windows" );
    }

    /**
     * Exchanges a browser-supplied authorization code for tokens at the token endpoint named in
     * the discovery document, then tests those tokens with a /Configuration read, as the
     * password-grant flow does.
     */
    @SneakyThrows
    protected JsonResult loginWithOIDC_AuthorizationCode(String instance,
            OIDCAuthorizeFlow authorizeFlow) {
        OIDCConfiguration configuration = OidcHelper.loadConfiguration(request, instance);
        if (StringUtils.isNotEmpty(configuration.discoveryEndpoint)) {
            OIDCWellKnownConfiguration wellKnown = OidcHelper.fetchWellKnownConfiguration(configuration.discoveryEndpoint);
            String tokenUrl = wellKnown.token_endpoint;

            // The client authenticates with HTTP Basic: the Base64 of clientID, a colon and
            // clientSecret.
            String encoded = Base64.getEncoder().encodeToString((configuration.clientID + ":" +
                    configuration.clientSecret).getBytes());

            HttpRequest httpRequest = HttpRequest.post(tokenUrl);
            httpRequest.accept("application/json");
            httpRequest.header("content-type", "application/x-www-form-urlencoded");
            httpRequest.header("authorization", "Basic " + encoded);
            httpRequest.form("grant_type", "authorization_code");
            // A default port is given as empty and, as in the browser's address, left out
            String port = authorizeFlow.getAppBaseUrl().getPort();
            httpRequest.form("redirect_uri", authorizeFlow.getAppBaseUrl().getProtocol() + "://" +
                    authorizeFlow.getAppBaseUrl().getHost() + (StringUtils.isEmpty(port) ? "" : ":" + port) +
                    request.getServletContext().getContextPath() + "/");
            httpRequest.form("code", authorizeFlow.getCode());

            HttpResponse httpResponse = httpRequest.send();
            if ((httpResponse.statusCode() >= 200) && (httpResponse.statusCode() < 300)) {
                // The body is read into bytes before the response is closed, because the parsing
                // below happens after the close.
                byte[]    responseBytes = httpResponse.bodyBytes();
                logger.info("OIDC token response received (" + responseBytes.length + " bytes)");
                httpResponse.close();
                OIDCToken oidcToken = Helper.fromJson(responseBytes, OIDCToken.class);
                Map<String,
                        String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + oidcToken.access_token);
                headers.put("OIDC-Id-Token", oidcToken.id_token);
                Response response = executeGetWithCustomheaders(instance, "/Configuration", headers);
                if (response.isSuccessful()) {
                    return JsonResult.success();
                }
                // A failed /Configuration read is returned rather than thrown, with the server's
                // status and body text.
                return JsonResult.error(response.code(), response.body().string(), null);
            } else {
                logger.error(httpResponse);
                int    result     = httpResponse.statusCode();
                String resultBody = httpResponse.body();
                httpResponse.close();
                // For a non-2xx reply from the token endpoint, the status and body are captured
                // before closing and thrown as the error result.
                throw new ApiException(JsonResult.error(result, resultBody));
            }
        } else {
            throw new ApiException(JsonResult.error(400, "SESSIONOIDCCONFIGMISSING"));
        }
    }
}
