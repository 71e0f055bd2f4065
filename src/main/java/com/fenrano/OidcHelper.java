/*
 * Obtains OpenID Connect tokens for a named instance. fetchToken loads the instance's JSON
 * settings through loadConfiguration and reads the provider's discovery document with
 * fetchWellKnownConfiguration. It then posts a password grant to the discovered token endpoint,
 * using the client credentials from the settings and the user name and password from the caller's
 * Basic header. Failures surface as ApiException carrying an HTTP status and a JSON error body.
 */
package com.fenrano;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.OIDCConfiguration;
import com.fenrano.rest.api.pojo.OIDCToken;
import com.fenrano.rest.api.pojo.OIDCWellKnownConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class OidcHelper {
	private final static Logger logger = LogManager.getLogger("OIDCHelper");

	/**
	 * Reads <oidcConfigPath>/<instanceName>.json under the web application's real path and parses
	 * it. A missing file, an unresolvable folder or a path that resolves outside the folder gives
	 * 404 with the OIDCFILENOTFOUND text. A read or parse IOException gives 404 with the
	 * INSTANCELOADINGERROR text.
	 */
	public static OIDCConfiguration loadConfiguration(HttpServletRequest request, String instanceName) throws ApiException {
		try {
			logger.debug("Retrieving OIDC Configuration for instance: " + instanceName);
			File file = new File(request.getServletContext().getRealPath(MdxQueries.oidcConfigPath +"/"+instanceName+".json"));
			String folderPath = request.getServletContext().getRealPath(MdxQueries.oidcConfigPath);

			if (!file.exists() || folderPath == null || !isInsideFolder(new File(folderPath), file)) {
				logger.error(MdxQueries.oidcConfigPath +"/"+instanceName+".json File Not Found. Unable to proceed with OIDC authorization.");
				throw new ApiException(JsonResult.error(HttpServletResponse.SC_NOT_FOUND, MessageBundle.getMessage(request.getServletContext(),"OIDCFILENOTFOUND")));
			}
			return Helper.fromJson(FileUtils.readFileToString(file).getBytes(), OIDCConfiguration.class);
		} catch (IOException ioe) {
			throw new ApiException(JsonResult.error(HttpServletResponse.SC_NOT_FOUND, MessageBundle.getMessage(request.getServletContext(),"INSTANCELOADINGERROR")));
		}
	}
	
	/**
	 * Compares canonical paths, so '..' segments and links are resolved first. The added trailing
	 * separator stops sibling folders from matching by prefix: with folder /app/oidc, the file
	 * /app/oidc2/a.json does not start with /app/oidc/ and is rejected.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Sends a GET and maps the body onto the discovery fields, whatever the status code.
	 */
	public static OIDCWellKnownConfiguration fetchWellKnownConfiguration(String configurationUrl) throws IOException {
		HttpRequest request = HttpRequest.get(configurationUrl);
		HttpResponse response = request.send();
		OIDCWellKnownConfiguration result = Helper.fromJson(response.bodyBytes(), OIDCWellKnownConfiguration.class);
		response.close();
		return result;
	}

	public static OIDCToken fetchToken(HttpServletRequest request, String instance, String basicAuth) throws ApiException, IOException {
		OIDCConfiguration configuration = loadConfiguration(request, instance);
		if (StringUtils.isNotEmpty(configuration.discoveryEndpoint)) {
			OIDCWellKnownConfiguration wellKnownConfiguration = fetchWellKnownConfiguration(configuration.discoveryEndpoint);
			// The client id and secret authenticate the application to the token endpoint, apart
			// from the end user's credentials sent in the form.
			String base64Credentials = Base64.getEncoder().encodeToString((configuration.clientID+":"+configuration.clientSecret).getBytes());
			// basicAuth must look like 'Basic <base64>', and the second space-separated token is
			// decoded. With no space in basicAuth, or no ':' in the decoded text, the indexing
			// here or below throws ArrayIndexOutOfBoundsException.
			String userPass = new String(Base64.getDecoder().decode(basicAuth.split(" ")[1]));
			// the password itself may contain ':'
			final String[] values = userPass.split(":", 2);

			HttpRequest tokenRequest = HttpRequest.post(wellKnownConfiguration.token_endpoint);
			tokenRequest.accept("application/json");
			tokenRequest.header("content-type", "application/x-www-form-urlencoded");
			tokenRequest.header("authorization", "Basic "+base64Credentials);
			tokenRequest.form("grant_type", "password");
			tokenRequest.form("username", values[0]);
			tokenRequest.form("password",values[1]);
			tokenRequest.form("scope","openid");

			HttpResponse tokenResponse = tokenRequest.send();

			// Only a 2xx status is parsed as a token. Any other status passes the provider's
			// status and raw body to the error envelope, where the body becomes the message.
			if (tokenResponse.statusCode() >= 200 && tokenResponse.statusCode() < 300) {
				final byte[] responseBytes = tokenResponse.bodyBytes();
				logger.debug("OIDC token response received");
				tokenResponse.close();
				return Helper.fromJson(responseBytes, OIDCToken.class);
			}
			logger.error(tokenResponse);
			final int status = tokenResponse.statusCode();
			final String body = tokenResponse.body();
			tokenResponse.close();
			throw new ApiException(JsonResult.error(status, body));
		}
		// Reached when the settings have no discovery endpoint; the message is the literal key,
		// not a looked-up text.
		throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "SESSIONOIDCCONFIGMISSING"));
	}
}
