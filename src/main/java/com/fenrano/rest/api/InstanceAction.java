/*
 * Exposes REST endpoints about the configured server instances. They list the instances, return
 * one instance's settings, forward its /Configuration call to report configuration, versions and
 * the authentication schemes it advertises, and serve OIDC client settings. The instance list is
 * read from WEB-INF/instances.json and cached in the servlet context under INSTANCE_KEY. When that
 * file is absent, a single default entry is written to it. Lookups by name go through the cache
 * and ignore case. Most endpoints pass ApiExceptions through and wrap other failures as 500 errors
 * carrying the exception message.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.OidcHelper;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.Configuration;
import com.fenrano.rest.api.pojo.Instance;
import com.fenrano.rest.api.pojo.InstanceAuthentication;
import com.fenrano.rest.api.pojo.OIDCConfiguration;
import com.fenrano.rest.api.pojo.TM1Version;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction(value = "/api/instances")
public class InstanceAction extends TokenActionBase {

  private final Logger logger = LogManager.getLogger("InstanceAction");

  /**
   * Servlet-context attribute holding the cached Instance[]; once it is set, instances() returns
   * it without rereading the file.
   */
  public static String INSTANCE_KEY = "CACHE-INSTANCES";

  @RestAction(value = "#", method = "GET")
  public Instance[] list() {
    try {
      return instances(request);
    } catch (Exception e) {
      logger.error("Unable to list instances", e);
      throw new ApiException(JsonResult.error(500, e.getMessage()));
    }
  }

  @RestAction(value = "${instance}/settings", method = "GET")
  public JsonResult getInstanceSettings(@In String instance) {
    try {
      // An unknown name makes instanceByName throw its 404 ApiException, which this catch rewraps
      // as a 500 with that exception's message.
      return JsonResult.success(Helper.buildGson().toJson(instanceByName(request, instance)).getBytes());
    } catch (Exception e) {
      logger.error("Unable to get instance setting", e);
      throw new ApiException(JsonResult.error(500, e.getMessage()));
    }
  }

  @RestAction(value = "${instance}", method = "GET")
  public JsonResult configuration(@In String instance) {
    try {
      // A 200 from the backend is returned with its body unchanged; any other status is rethrown
      // with the backend's own code and body.
      Response r = executeGet(instance, "/Configuration");
      if (r.code() == 200) {
        return JsonResult.success(r.code(), r.body().bytes());
      }
      throw new ApiException(r.code(), r.body().bytes());

    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      logger.error(MessageFormat.format("Unable to get configuration for {0}", instance), e);
      // For unexpected failures, the instance's restUri is looked up only to enrich the message;
      // if that lookup fails, the message reads "Source: , Error: ...".
      String source = null;
      try {
        Instance i = instanceByName(request, instance);
        source = i.restUri;
      } catch (Exception e1) {
        // the source stays unknown
      }

      throw new ApiException(JsonResult.error(500, "Source: " + (StringUtils.isNotEmpty(source) ? source : "") + ", Error: " + e.getMessage()));
    }
  }

  @RestAction(value = "${instance}/cam-uri", method = "GET")
  public JsonResult getClientCamURI(@In String instance) {
    try {
      Response r = executeGet(instance, "/Configuration");
      // A 401 means the caller is not yet authenticated, and its WWW-Authenticate value is
      // returned serialized as a JSON string; any other status, including 200, ends in a 400.
      if (r.code() == 401) {
        return JsonResult.success(Helper.buildGson().toJson(r.getWwwAuthenticate()).getBytes());
      }
      throw new ApiException(JsonResult.error(400, "Unable to fetch the CAM URI. Already logged in."));

    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      logger.error(MessageFormat.format("Unable to get client CAM URI for {0} as we are already logged in", instance), e);
      throw new ApiException(JsonResult.error(500, e.getMessage()));
    }
  }

  @RestAction(value = "${instance}/oidc-configuration", method = "GET")
  public JsonResult getOIDCWellKnownURI(@In String instance) {
    try {
      OIDCConfiguration config = OidcHelper.loadConfiguration(request, instance);
      // A missing configuration or an empty discovery endpoint both give 400.
      if (config == null || !StringUtils.isNotEmpty(config.discoveryEndpoint)) {
        throw new ApiException(JsonResult.error(400, "Unable to fetch the OIDC URI."));
      }
      // The client secret is cleared before the configuration is serialized, so it is not included
      // in the response.
      config.clientSecret = null;
      // Get the auth endpoint
      if (StringUtils.isEmpty(config.authorizationEndpoint)) {
        // The authorization endpoint is fetched from the discovery document only when the
        // configuration does not already set it.
        config.authorizationEndpoint = OidcHelper.fetchWellKnownConfiguration(config.discoveryEndpoint).authorization_endpoint;
      }

      return JsonResult.success(Helper.buildGson().toJson(config).getBytes(StandardCharsets.UTF_8));
    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      logger.error(MessageFormat.format("Unable to get OIDC URI for {0}. Check that the OIDC file configuration exist in /config/oidc/<instance>.json", instance), e);
      throw new ApiException(JsonResult.error(500, e.getMessage()));
    }
  }

  /**
   * Proxy to get the authentication available without responding as 401
   *
   * @param instance instance name
   * @return What authentication is available on the instance
   */
  @RestAction(value = "${instance}/authentications", method = "GET")
  public JsonResult getInstanceAuthentication(@In String instance) {
    try {
      InstanceAuthentication instanceAuthentication = new InstanceAuthentication();
      Response r = executeGet(instance, "/Configuration");
      // Both 401 and 302 count as unauthenticated replies; on these, the WWW-Authenticate value is
      // matched by case-insensitive substring, so "Basic realm=x, Negotiate" sets both Basic and
      // WindowsIntegrated.
      if (r.code() == 401 || r.code() == 302) {
        String auth = r.getWwwAuthenticate();
        if (StringUtils.isNotEmpty(auth)) {
          if (StringUtils.containsIgnoreCase(auth, "Basic")) {
            instanceAuthentication.Basic = true;
          }
          if (StringUtils.containsIgnoreCase(auth, "Negotiate")) {
            instanceAuthentication.WindowsIntegrated = true;
          }
          if (StringUtils.containsIgnoreCase(auth, "CAMPassport")) {
            instanceAuthentication.CAMPassport = true;
          }
          if (StringUtils.containsIgnoreCase(auth, "CAMNamespace")) {
            instanceAuthentication.CAMNamespace = true;
          }
        }
        // TM1 Server has a 302 response code if using OIDC
        if (r.code() == 302) {

          // OIDC is reported only when the 302 actually carries a Location header.
          if (StringUtils.isNotEmpty(r.getLocation())) {
            instanceAuthentication.OIDC = true;
          }
        }

        return JsonResult.success(Helper.buildGson().toJson(instanceAuthentication).getBytes());
      }
      // A 200 or any other status lands here as a 400.
      throw new ApiException(JsonResult.error(400, "Unable to fetch the CAM URI. Already logged in."));

    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      logger.error(MessageFormat.format("Unable to get client CAM URI for {0} as we are already logged in", instance), e);
      throw new ApiException(JsonResult.error(500, e.getMessage()));
    }
  }

  @RestAction(value = "${instance}/capabilities", method = "GET")
  public JsonResult instanceCapabilities(@In String instance) {
    try {
      // Capabilities come from the inherited getInstanceCapabilities and are serialized as UTF-8.
      return JsonResult.success(Helper.buildGson().toJson(getInstanceCapabilities(instance)).getBytes(StandardCharsets.UTF_8));

    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      logger.error(MessageFormat.format("Unable to get capabilities for {0}", instance), e);
      throw new ApiException(JsonResult.error(500, e.getMessage()));
    }
  }

  @RestAction(value = "versions", method = "GET")
  public JsonResult versions() {
    try {
      // Results are keyed by instance name in a HashMap, so the order of keys in the JSON is not
      // fixed.
      Map<String, TM1Version> list = new HashMap<>();
      Instance[] instances = instances(request);

      for (Instance i : instances) {
        Response r = executeGet(i.name, "/Configuration");
        // The first instance that does not answer 200 aborts the whole call with that instance's
        // status and body, so no partial map is returned.
        if (r.code() == 200) {
          Configuration configuration = Helper.fromJson(r.body().bytes(), Configuration.class);
          list.put(i.name, getTM1VersionInfo(configuration));
        } else {
          throw new ApiException(r.code(), r.body().bytes());
        }
      }

      return JsonResult.success(200, Helper.buildGson().toJson(list).getBytes());
    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      logger.error("Unable to get TM1 versions", e);
      throw new ApiException(JsonResult.error(500, e.getMessage()));
    }

  }

  public static TM1Version getTM1VersionInfo(Configuration configurationOData) {
    // Only ProductVersion from the configuration is used to build the version object.
    return new TM1Version(configurationOData.ProductVersion);
  }

  public static Instance[] instances(HttpServletRequest request) throws IOException {
    if (request.getServletContext().getAttribute(INSTANCE_KEY) != null) {
      return (Instance[]) request.getServletContext().getAttribute(INSTANCE_KEY);
    }

    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    String path = request.getServletContext().getRealPath("/WEB-INF/instances.json");
    File file = new File(path);
    Instance[] instances = null;

    if (file.exists()) {
      // baseApp is not read from the file; it is filled with the servlet context path on each
      // parsed entry.
      instances = gson.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), Instance[].class);
      if (instances != null && instances.length > 0) {
        String baseApp = request.getServletContext().getContextPath();
        for (Instance instance : instances) {
          instance.baseApp = baseApp;
        }
      }
    } else {
      // With no file present, one default entry named "dev" is created and written out, so later
      // calls and manual edits have a file to work with.
      instances = new Instance[1];
      instances[0] = new Instance("dev", "https://localhost:8888/api/v1");

      FileUtils.writeStringToFile(file, gson.toJson(instances), StandardCharsets.UTF_8);
    }
    // Both branches cache their result, so the file is read or written at most once while the
    // attribute remains set.
    request.getServletContext().setAttribute(INSTANCE_KEY, instances);

    return instances;
  }

  /**
   * Use this method which doesn't require the current request
   *
   * @param sc servlet context
   * @return list of instances
   */
  public static Instance[] instancesByServletContext(ServletContext sc) throws IOException {
    // Parses the same file as instances(), but never reads or writes the cache and never creates a
    // default file; it returns null when the file is missing.
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    String path = sc.getRealPath("/WEB-INF/instances.json");
    File file = new File(path);
    Instance[] instances = null;

    if (file.exists()) {
      instances = gson.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), Instance[].class);
      if (instances != null && instances.length > 0) {
        String baseApp = sc.getContextPath();
        for (Instance instance : instances) {
          instance.baseApp = baseApp;
        }
      }
    }
    return instances;
  }

  /**
   * Returns the first instance whose name matches ignoring case. An IOException while loading
   * gives a 404 with the loading-error message, and no match gives a 404 with the requested name
   * appended.
   */
  public static Instance instanceByName(HttpServletRequest request, String instance) {

    try {
      Instance[] instances = instances(request);

      for (Instance i : instances) {
        if (instance.equalsIgnoreCase(i.name)) {
          return i;
        }
      }
    } catch (IOException e) {
      throw new ApiException(JsonResult.error(404, MessageBundle.getMessage(request.getServletContext(), "INSTANCELOADINGERROR")));
    }

    throw new ApiException(JsonResult.error(404, MessageBundle.getMessage(request.getServletContext(), "INSTANCENOTFOUND") + instance));
  }

}
