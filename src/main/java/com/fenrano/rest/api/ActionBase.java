package com.fenrano.rest.api;

import com.fenrano.LicenseChecker;
import com.fenrano.MessageBundle;
import com.fenrano.OidcHelper;
import com.fenrano.rest.ApiDataSourceHttpErrorException;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.Instance;
import com.fenrano.rest.api.pojo.OIDCToken;
import com.google.gson.Gson;

import freemarker.cache.FileTemplateLoader;
import freemarker.template.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import jodd.http.HttpConnection;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;
import jodd.madvoc.ScopeType;
import jodd.madvoc.meta.In;

import lombok.SneakyThrows;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MediaType;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Base for actions that call TM1 instances over REST through a per-client HttpProxySession;
 * request and response are injected per servlet call.
 */
public class ActionBase {

	private static final Logger logger = LogManager.getLogger(ActionBase.class.getSimpleName());
	
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	
    
	@In(scope = ScopeType.SERVLET)
	protected HttpServletRequest request;
	
	@In(scope = ScopeType.SERVLET)
	protected HttpServletResponse response;
	
	/*
	 * Reads and returns the request body
	 */
	protected String body() {
		try {
			final StringWriter writer = new StringWriter();
			IOUtils.copy(request.getInputStream(), writer, StandardCharsets.UTF_8);
			return writer.toString();
		} catch (IOException e) {
			// sneakyThrow rethrows the IOException unchecked; the throw only tells the compiler
			// the method ends here.
			throw sneakyThrow(e);
		}
	}
	
	/*
	 * Deserializes and returns the request body as an object of expectedType
	 */
	protected <T> T body(Type expectedType) {
		
		T obj;
		
		// The servlet input stream can be consumed once, so only one of the body readers works per
		// request.
		try (InputStreamReader reader = new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8)) {
			Gson gson = Helper.buildGson();
			obj = gson.fromJson(reader, expectedType);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		
		return obj;
	}
	
	/*
	 * Deserializes and returns the content of the string as an object of expectedType
	 */
	protected <T> T body(String content, Type expectedType) {
		Gson gson = Helper.buildGson();
		T obj = gson.fromJson(content, expectedType);
		
		return obj;
	}
	
	
    /**
     * Deserializes and returns the byte content as an object of expectedType
     */
	protected <T> T body(byte[] content, Type expectedType) {
		
		T obj;
		
		try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8)) {
			Gson gson = Helper.buildGson();
			obj = gson.fromJson(reader, expectedType);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
    	
    	return obj;
    }
	
	/*
	 * Reads and returns the request body as text
	 */
    protected String bodyText() {
        
    	String obj="";
    	
        try (InputStream input = request.getInputStream()) {
        	StringWriter writer = new StringWriter();
        	IOUtils.copy(input, writer, StandardCharsets.UTF_8);
        	obj = writer.toString();
        } catch (IOException e) {
        	throw sneakyThrow(e);
        }
        
        return obj;
    }
    
    /*
     * Serializes the object to JSON
     */
	protected byte[] toJson(Object object) {
    	
		byte[] bytes;
		
    	Gson gson = Helper.buildGson();
    	
    	// The writer is closed before toByteArray so its buffered characters are flushed into the
    	// output first.
    	try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
    		try (OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
    			gson.toJson(object, writer);
    		}
    		
    		bytes = output.toByteArray();
    	} catch (IOException e) {
    		throw sneakyThrow(e);
    	}
    	
    	return bytes;

    }
	
	/*
	 * Executes a GET Request to a TM1 instance, using the authentication credentials provided on this API
	 */
	protected Response executeGet(String name, String url) {
		return executeGet(name, null, url, new HashMap<String, String>(), null);
	}

  protected Response executeGetWithCustomheaders(String name, String url, Map<String, String> additionalHeaders ) {
    return executeGet(name, null, url, new HashMap<String, String>(), additionalHeaders);
  }

	/*
	 * Executes a GET Request to a TM1 instance, with the provided credentials
	 */
	protected Response executeGet(String name, String credentials, String url) {
		return executeGet(name, credentials, url, new HashMap<String, String>(), null);
	}
	
	/*
	 * Executes a GET Request to a TM1 instance, using the authentication credentials provided on this API
	 */
	protected Response executeGet(String name, String url, Map<String, String> parameters) {
		return executeGet(name, null, url, parameters, null);
	}
	
	/*
	 * Executes a GET Request with the given parameters to a TM1 instance, with the provided credentials
	 */
	protected Response executeGet(String name, String credentials, String url, Map<String, String> parameters, Map<String, String> additionalHeader) {
		
		// Stays null only if no attempt completed; otherwise holds the last attempt's response,
		// even one with code 0.
		Response result = null;
		
		int attempts = 1;
		boolean performedRetry = false;
		
		do {
			
			if (performedRetry) {
				logger.warn("Network status code of 0 was returned. Retrying request...");
				performedRetry = false;
			}
			
			try {
				
				// ApiException from here (unknown instance, invalid license in addHeaders) is
				// rethrown below and never retried.
				Instance instance = InstanceAction.instanceByName(this.request, name);
				if (instance == null) {
					
					String msg = MessageBundle.getMessage(this.request.getServletContext(), "INSTANCENOTFOUND") + name;
					throw new ApiException(JsonResult.error(400, msg));
				}
				

				HttpUrl tm1Url = instance.restUrl(url);
				boolean isLogout = false;
				// A logout goes to its own URL and is sent with instantClose, so it gets a fresh
				// connection and is not kept for reuse.
				if (url != null && url.equalsIgnoreCase("/logout")) {
            isLogout = true;
						tm1Url = instance.restLogoutUrl(url);
				} 
				HttpRequest httpRequest = HttpRequest.get(tm1Url.toString());
				
				if (parameters != null) {
					httpRequest.query(parameters);
				}
				
				addHeaders(name, httpRequest, additionalHeader);
				
                                // Explicit credentials win; the client's own Authorization header
                                // is forwarded only when none are passed.
                                if (credentials != null) {
					httpRequest.header("Authorization", credentials);
                                } else if (request.getHeader("Authorization") != null) {
					httpRequest.header("Authorization", request.getHeader("Authorization"));
                                }
				
				HttpResponse response = send(name, httpRequest, isLogout);
				result = new Response(httpRequest, response);
				
				// Without explicit credentials, or on failure, nothing is stored in the session;
				// continue still runs finally, which ends the loop.
				if (!result.isSuccessful() || credentials == null) {
					
					// Only code 0 is retried: sleep 1s, then the exception below counts another
					// attempt.
					if (result.code() == 0) {
						
						try {
							logger.error("Status Code returned is ZERO. Retrying after 1 second. Request count: (" + attempts + ")");
							Thread.sleep(1000);
						} catch (InterruptedException ex1) {
							logger.error("Unable to sleep thread...", ex1);
						}
						
						throw new ApiDataSourceHttpErrorException();
						
					} else {
						continue;
					}
				}
				
			    // Add the list of credentials with user and password
				HttpProxySession session = HttpProxySession.getSession(request);
				
				try {
					// Credentials look like "<scheme> <base64>", decoding to "a:b" or, for
					// CAMNamespace, "a:b:c".
					String[] split =  credentials.split(" ");
					String data = new String(Base64.decodeBase64(split[1]), StandardCharsets.UTF_8);
					
					if (split[0].equalsIgnoreCase("CAMNamespace")) {
						// Limit -1 keeps empty fields, so "u::ns" gives ["u", "", "ns"] rather
						// than losing the empty middle part.
						String[] capitalizedSplit = data.split(":", -1);
						session.addCredential(instance.name, capitalizedSplit[2], capitalizedSplit[0], capitalizedSplit[1]);

					} else {
						String[] capitalizedSplit =  data.split(":", -1);
						session.addCredential(instance.name, capitalizedSplit[0], capitalizedSplit[1]);

					}
					
				} catch (Exception ex) {
					// A malformed header only skips storing credentials; the response is still
					// returned.
					logger.error("Unable to credentials from the Authorization header", ex);
				}
				
			 } catch (ApiException exApi) {
				 throw exApi;
			 } catch (ApiDataSourceHttpErrorException de) {
				 performedRetry = true;
			} finally {
				// If there was no error, set loop conditions
				if (!performedRetry) {
					// With retryCount 3: a success sets attempts to 4 and stops; code 0 three
					// times returns the third response. The loop body always runs at least once.
					attempts = MdxQueries.retryCount + 1;
				} else {
					attempts++;
				}
			}
			
		} while (attempts <= MdxQueries.retryCount);
                return result;
	}
	
	
	
	
  /**
   * Executes a DELETE Request to a TM1 instance, using the authentication credentials provided on this API
   */
  protected Response executeDelete(String name, String url) {
    return executeDelete(name, url, null);
  }


	/**
	 * Executes a DELETE Request to a TM1 instance, using the authentication credentials provided on this API
	 */
	protected Response executeDelete(String name, String url, Map<String, String> additionalHeader) {
		Instance instance = InstanceAction.instanceByName(this.request, name);
		if (instance == null) {

			String msg = MessageBundle.getMessage(this.request.getServletContext(), "INSTANCENOTFOUND") + name;
			throw new ApiException(JsonResult.error(400, msg));
		}

		HttpUrl tm1Url = instance.restUrl(url);
		HttpRequest httpRequest = HttpRequest.delete(tm1Url.toString());

		addHeaders(name, httpRequest, additionalHeader);

		HttpResponse response = send(name, httpRequest);
		Response result = new Response(httpRequest, response);
		
		return result;
	}
	
	/**
	 * Executes a POST Request with the given body content to a TM1 instance, using the authentication credentials provided on this API
	 */
	protected Response executePost(String name, String url) {
		return executePost(name, url, null, false, null);
	}
	
	/**
	 * Executes a POST Request with the given body content to a TM1 instance, using the authentication credentials provided on this API
	 */
	protected Response executePost(String name, String url, Object objectToSend) {		
		return executePost(name, url, objectToSend, false, null);
	}
	
	/**
	 * Executes a POST Request with the given body content to a TM1 instance, using the authentication credentials provided on this API
	 */
	protected Response executePost(String name, String url, Object objectToSend, boolean instantClose) {		
		return executePost(name, url, objectToSend, instantClose, null);
	}
	
	 
	/**
	 * Executes a POST Request with the given body content to a TM1 instance, using the authentication credentials provided on this API
	 */
	protected Response executePost(String name, String url, Object objectToSend, boolean instantClose, Map<String, String> additionalHeader) {

		Response result = null;
		
		int attempts = 1;
		boolean performedRetry = false;
		
		do {
			
			if (performedRetry) {
				logger.warn("Network status code of 0 was returned. Retrying request...");
				performedRetry = false;
			}
			
			try {
		 
				Instance instance = InstanceAction.instanceByName(this.request, name);
				if (instance == null) {
					
					String msg = MessageBundle.getMessage(this.request.getServletContext(), "INSTANCENOTFOUND") + name;
					throw new ApiException(JsonResult.error(400, msg));
				}
				
				Gson gson = Helper.buildGson();
				
				// A null objectToSend serializes to the text "null", which is sent as the body.
				String objectBody = gson.toJson(objectToSend);
				
				HttpUrl tm1Url = instance.restUrl(url);
				HttpRequest httpRequest = HttpRequest.post(tm1Url.toString());
				
				httpRequest.body(objectBody.getBytes(StandardCharsets.UTF_8), "application/json");
				
				addHeaders(name, httpRequest, additionalHeader);
				
				// Unlike GET, any non-zero status is returned as is; only code 0 is retried.
				HttpResponse response = send(name, httpRequest, instantClose);
				result = new Response(httpRequest, response);
				
				if (result != null && result.code() == 0) {

					try {
						logger.error("Status Code returned is ZERO. Retrying after 1 second. Request count: (" + attempts + ")");
						Thread.sleep(1000);
					} catch (InterruptedException ex1) {
						logger.error("Unable to sleep thread...", ex1);
					}

					throw new ApiDataSourceHttpErrorException();
				}
				
				
			} catch (ApiException exApi) {
				throw exApi;
			} catch (ApiDataSourceHttpErrorException de) {
				// It is a HTTP error so retry if possible
				performedRetry = true;
			} finally {
				// If there was no error, ensure the loop finishes
				if (!performedRetry) {
					attempts = MdxQueries.retryCount + 1;
				} else {
					attempts++;
				}
			}
			
		} while (attempts <= MdxQueries.retryCount);
                return result;
	}
	
	/**
	 * Executes a PATCH Request with the given body content to a TM1 instance, using the authentication credentials provided on this API
	 */
	protected Response executePatch(String name, String url, Object objectToSend) {
		return executePatch(name, url, objectToSend, null);
	}
	
	/**
	 * Executes a PATCH Request with the given body content to a TM1 instance, using the authentication credentials provided on this API
	 */
	protected Response executePatch(String name, String url, Object objectToSend, Map<String, String> additionalHeader) {
		Instance instance = InstanceAction.instanceByName(this.request, name);
		if (instance == null) {

			String msg = MessageBundle.getMessage(this.request.getServletContext(), "INSTANCENOTFOUND") + name;
			throw new ApiException(JsonResult.error(400, msg));
		}
		
		Gson gson = Helper.buildGson();
		
		String objectBody = gson.toJson(objectToSend);

		HttpUrl tm1Url = instance.restUrl(url);
		HttpRequest httpRequest = HttpRequest.patch(tm1Url.toString());

		httpRequest.body(objectBody.getBytes(StandardCharsets.UTF_8), "application/json");

		addHeaders(name, httpRequest, additionalHeader);

		HttpResponse response = send(name, httpRequest);
		Response result = new Response(httpRequest, response);
		
		return result;
	}

	/*
	 * Adds the required headers to the request
	 */
	private void addHeaders(String name, HttpRequest httpRequest, Map<String, String> additionalHeader) {
	
		// Runs first, so no request goes out without a valid license; failure surfaces as
		// ApiException with 500.
		checkLicenseValidity();
		
		httpRequest.header("Content-Type", "application/json; charset=utf-8");
		httpRequest.header("Accept", "application/json; odata.metadata=none");
		httpRequest.header("Pragma", "no-cache");
		httpRequest.header("Cache-Control", "no-cache");
		
		// Add the TM1 session context
		AppSetting settings = getSettings();
		httpRequest.header("TM1-SessionContext", settings.getApplicationName());
		
		// Add cookie
		HttpProxySession session = HttpProxySession.getSession(request);
		Cookie cookie = session.getCookie(name);
		if (cookie != null) {
			// Only name=value is sent back; other cookie attributes are kept in the session only.
			String cookieHeader = cookie.name() + "=" + cookie.value();
			
			httpRequest.header("Cookie", cookieHeader);
		}
		
		// Add additional Headers (if not empty)
		if (additionalHeader != null && !additionalHeader.isEmpty()) {
			
			Set<String> keys = additionalHeader.keySet();

			for (String key : keys) {
				httpRequest.header(key, additionalHeader.get(key));
			}
		}		
		
		// Add OIDC or forwarded authorization header for the instance
                String oidcAuthHeaderKey="Authorization--" + name;
		if (request.getHeader(oidcAuthHeaderKey) != null) {
                        Instance instance = InstanceAction.instanceByName(request, name);
			if(instance.useSSOWithOIDC || instance.useOIDCROPGLogin){
			    logger.info("OIDCAuthenticationStarted");
			    String oidcAuthHeader = request.getHeader(oidcAuthHeaderKey);
			    OIDCToken oidcToken = null;
			    try {
				    // If fetching the token fails, the request goes out without this Authorization
				    // header.
				    oidcToken = OidcHelper.fetchToken(request, name, oidcAuthHeader);				
				    logger.info("OIDCAuthenticationSuccess");
				    httpRequest.header("Authorization", "Bearer " + oidcToken.access_token);
				    httpRequest.header("OIDC-Id-Token", oidcToken.id_token);

			    } catch (IOException ex) {
				    logger.error("OIDCAuthenticationERROR", ex);
			    }
			}else{
				httpRequest.header("Authorization",
				    request.getHeader(oidcAuthHeaderKey));
			}
		}
		
		
	}
	
	protected String encodeURL(String value){
		return Helper.encodeURL(value);
	}
    
    /*
	 * Gets the value from the request for a parameter
	 */
	protected String getQueryParameter(final String parameter) {
		String param = "";
		if (request != null) {
			param = request.getParameter(parameter);
			if (param != null) {
				// Missing parameter, no request, or the literal "null" in any case with
				// surrounding spaces all give ""; other values are returned untrimmed.
				param = (param.trim().toLowerCase().equals("null")) ? "" : param;
			} else {
				param = "";
			}
		}

		return param;
	} 
	
    
    /*
	 * Executes an HTTP Request and returns the response
	 */
	private HttpResponse send(String name, HttpRequest httpRequest) {
		
		return send(name, httpRequest, false);
	}
	
	
    /*
	 * Executes an HTTP Request and returns the response
	 */
	private HttpResponse send(String name, HttpRequest httpRequest, boolean instantClose) {
		
		// If the response is already cached then return the value immediately
		HttpProxySession session = HttpProxySession.getSession(request);
		// A cached response is returned without checking the license or opening a connection.
		HttpResponse cached = session.getCached(httpRequest);
		if (cached != null) {
			logger.debug("** CACHED **: " + httpRequest.url());
			return cached;
			
		} else {
			logger.debug("Not cached: " + httpRequest.url());
		}
		
		if (StringUtils.isNotEmpty(httpRequest.bodyText())) {
			logger.debug(httpRequest.bodyText());
		}
		
		// Send the connection request
		HttpConnection connection = null;
		HttpResponse response = null;
		
		try {
			session.executeStart(name);
			
			// Up to 5 tries; a failed send cannot be resent as is, so the request is rebuilt and
			// the stale connection dropped. After 5 failures response is null.
			for (int i=0; i<5; ++i) {
				
				// Get a connection if one is available
				connection = session.getConnection(name);
				
				// Open the session if it is closed or the connection is null
				if (instantClose || connection == null) {
					httpRequest.open(); // This will create a new connection
					
				} else {
					httpRequest.open(connection); // This will reuse an existing connection (if open)
				}
				
				try {
					
					// If the connection expires, it throws an Exception
					response = httpRequest.send();
					connection = httpRequest.connection();
					break;
					
				} catch (Exception e) {
					httpRequest = clone(httpRequest);
					
					// Clear the connection in the session
					session.setConnection(name, null);
				} finally {
					// Set or clear connection in profile
					if (!instantClose && response != null && response.statusCode() < 400) {
						
						session.setConnection(name, connection);
						
					} else {
						if (response != null) {
							response.close();
						}
					}
				}
			}
			
		} finally {
			// executeComplete gets the response only when the connection was kept, null otherwise,
			// and runs even if sending threw.
			if (!instantClose && response != null && response.statusCode() < 400) {
				session.executeComplete(name, response);
				
			} else {
				session.executeComplete(name, null);
			}
		}
		
		if (response != null && response.statusCode() < 400) {
			
			// Add cookie
			String setCookie = response.header("Set-Cookie");

			if (setCookie != null) {
				
				// Save the new cookie
				Cookie cookie = Cookie.parse(HttpUrl.parse(httpRequest.url()), setCookie);
				// The cookie is stored per instance name and replayed by addHeaders on later
				// calls.
				session.addCookie(name, cookie);
				logger.debug("New TM1 session created from URL: " + httpRequest.url());
			}
			
			// Change 302 to 401 when a redirect location is returned
			int statusCode = response.statusCode();
			// A 302 with a Location header is reported as 401 so callers treat it as needing
			// authentication; the cached copy also carries 401.
			if(statusCode == 302) {
				logger.debug("Url-Redirect: " + httpRequest.url());
				String responseBody = response.header("Location");
				logger.debug("Response-Body: " + responseBody);
				if(StringUtils.isNotEmpty(responseBody)) {
					response.statusCode(401);
				}				
			}
			
			// Add to cache
			session.putCache(httpRequest, response);
			logger.debug("Added to cache: " + httpRequest.url());
		}
		
		// 401 is expected for authentication and is not logged as an error; a null response is.
		if ((response == null) || (response.statusCode() >= 400 && response.statusCode() != 401) ) {
			logger.error(httpRequest.method() + ": " + httpRequest.url());
			if (response != null && response.body() != null) {
				logger.error("Body: " + response.body());						
			}

			// Log the full response when debugging
			if (logger.isDebugEnabled()) {
				logger.error("ActionResponse:\n" + response);
			}

		}
		
		return response;
	}
	
	
	/*
	 * Clones an HTTP request
	 */
	private HttpRequest clone(HttpRequest httpRequest) {
		
		// The connection is not copied, so the retry opens or attaches a connection anew.
		HttpRequest newReq = new HttpRequest();
		newReq.method(httpRequest.method());
		newReq.set(httpRequest.url());
		newReq.query().addAll(httpRequest.query());
		newReq.headers().addAll(httpRequest.headers());
		if (httpRequest.body() != null) {
			newReq.body(httpRequest.body());
		}
		
		return newReq;
	}

	protected String escapeUrlComponent(String urlComponent){
		// "%" must be encoded first, or the "%" of later replacements would be encoded again.
		urlComponent = urlComponent.replace("%", "%25");
		// A quote is doubled as in an OData string literal and then percent-encoded: "a'b" becomes
		// "a%27%27b".
		urlComponent = urlComponent.replace("'", "%27%27");
		urlComponent = urlComponent.replace("/", "%2F");
		urlComponent = urlComponent.replace("\\", "%5C");
		return urlComponent;
	}

	protected String escapeJson(String input) {
		// Doubles single quotes only: "a'b" becomes "a''b".
		input = input.replace("'", "''");
		return input;
	}

	protected String escapeName(String input) {
		// Doubles "]" as inside a bracketed [name]: "a]b" becomes "a]]b".
		input = input.replace("]", "]]");
		return input;
	}
	
	/*
	 * Gets the FreeMarker Configuration
	 */
	@SneakyThrows
	protected Configuration getTemplateConfiguration() {
		// create configuration for freemarker to load templates from folder "templates"
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_25);
		cfg.setDefaultEncoding("UTF-8");
		// Templates are loaded from the WEB-INF/templates folder on disk; @SneakyThrows lets the
		// loader's IOException pass unchecked.
		cfg.setTemplateLoader(new FileTemplateLoader(new File(request.getServletContext().getRealPath("WEB-INF/templates"))));
		
		return cfg;
	}

	protected String cleanName(String name) {
		// Keeps only ASCII letters, digits and "_": "Sales Q1-2" becomes "SalesQ12"; may return
		// "".
		return name.replaceAll("[^a-zA-Z0-9_]", "");
	}

	/*
     * Removes spaces at the beginning or end of the StringBuffer
     */
    protected void trim(StringBuffer ar_sbObject) {
        int iStart, iEnd;
        // Only the space character is trimmed, not tabs or newlines. "  ab " becomes "ab"; all
        // spaces gives an empty buffer.
        for (iStart = 0; iStart < ar_sbObject.length(); iStart++) {
            if (ar_sbObject.charAt(iStart) != ' ') {
                break;
            }
        }

        for (iEnd = ar_sbObject.length(); iEnd > iStart; iEnd--) {
            if (ar_sbObject.charAt(iEnd - 1) != ' ') {
                break;
            }
        }

        // The tail is deleted before the head so iEnd still indexes the original content.
        ar_sbObject.delete(iEnd, ar_sbObject.length());
        ar_sbObject.delete(0, iStart);

    }
    
    /*
	 * Checks the validity of the License
	 */
	private void checkLicenseValidity() {
		
		try {
			boolean isValid = LicenseChecker.isLicenseValid(request.getServletContext());
			
			if (!isValid) {
				
				String msg = MessageBundle.getMessage(request.getServletContext(), "LICENSEINVALID");
				throw new ApiException(JsonResult.error(500, msg));
			}
			
			
		} catch (ApiException exApi) {
			throw exApi;

		} catch (Exception e) {
			logger.error("Could not verify application");
			// Removing this attribute makes a later check start over instead of reusing a stored
			// result.
			request.getServletContext().removeAttribute("CACHE-Verify");
			
			String msg = MessageBundle.getMessage(request.getServletContext(), "LICENSEINVALID");
			throw new ApiException(JsonResult.error(500, msg));
		}
	}
    
    
  protected HttpProxySession getSession() {
    return HttpProxySession.getSession(request);
  }

  protected AppSetting getSettings() {
		return AppSetting.open(request.getServletContext());
	}

	protected Instance getInstance(String instanceName) {
		Instance instance;
		try {
			// Unlike the execute methods, an unknown instance gives null here instead of an
			// ApiException.
			instance = InstanceAction.instanceByName(this.request, instanceName);
		} catch (ApiException exApi) {
			instance = null;
		}
		return instance;
	}

  protected String digest(String clearText) {
    String data = clearText;
		String salt = "SALT_PLACEHOLDER";
		String temp = "";
		int index = 0;
		// Keeps characters at indices 0, 3, 6, ... and appends the salt after indices 0, 5, 10,
		// ...: for "abcdef" that is "a", salt, "d", salt.
		for (char c: data.toCharArray()){
			if(index % 3 == 0)
				temp += c;

			if(index % 5 == 0)
				temp += salt;

			index++;
		}

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(temp.getBytes(StandardCharsets.UTF_8));

			String encodedhash = DatatypeConverter.printBase64Binary(hash);
			// URL-encoding turns the Base64 "+", "/" and "=" into %2B, %2F and %3D so the hash can
			// go into a URL.
			encodedhash = URLEncoder.encode( encodedhash, StandardCharsets.UTF_8.name() );
			return encodedhash;

		} catch (Exception e) {
			logger.error("Unable to create digest", e);
			// Any failure yields "" instead of an exception.
			return "";
		}
  }

	/*
	 * Rethrows a checked exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		// E is inferred as an unchecked type at the call site, so a checked exception escapes
		// undeclared; this never returns normally.
		throw (E) thrown;
	}
}
