/*
 * Exposes REST endpoints under /api/cubes that list cubes, describe a cube's dimensions and views,
 * and read, convert, verify and save views for a named instance. Some handlers build an upstream
 * path, with cube and view names escaped by keyLiteral, and send it through executeGet or
 * executePost inherited from CubeViewActions. Others parse the request body into a request object,
 * stamp the path's instance and cube onto it and hand it to an inherited helper. Handlers with a
 * try block share one error shape: an ApiException passes through untouched, while any other
 * exception is logged with a MessageBundle message and rewrapped as a 500 carrying its localized
 * message.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.CanvasViewConversionRequest;
import com.fenrano.rest.api.pojo.CanvasViewDataRequest;
import com.fenrano.rest.api.pojo.CanvasViewSaveRequest;
import com.fenrano.rest.api.pojo.Cube;
import com.fenrano.rest.api.pojo.GetCubeViewsRequest;

import java.nio.charset.StandardCharsets;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/cubes")
public class CubeAction  extends CubeViewActions
{
    private final Logger logger = LogManager.getLogger("CubeAction");

    public CubeAction()
    {
    }

    /**
     * Makes a name fit inside a quoted key such as Cubes('...') in a request path: a single quote
     * is doubled, and %, ? and # are percent-encoded so they are not read as an escape, a query
     * start or a fragment. The % replacement must run before the ? and # ones, otherwise the %
     * they introduce would itself become %25. Example: "Q1?Plan" becomes "Q1%3FPlan" and "O'Neil"
     * becomes "O''Neil". A null name gives null, which shows up as the text null once concatenated
     * into a path.
     */
    private static String keyLiteral(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value.replace("'", "''").replace("%", "%25").replace("?", "%3F").replace("#", "%23");
    }

    /**
     * Answers a request to the action's base path with a 400 whose message shows the expected URL
     * layout.
     */
    @RestAction(value = "#", method = "GET")
    public JsonResult info()
    {
        return JsonResult.error(400, "url: /api/cubes/<instance>/<cube>/views|<view>");
    }


    /**
     * Returns the Cube object from the inherited getCubeWithDimensions rather than a JsonResult;
     * the debug line joins the localized prefix with instance:name.
     */
    @SneakyThrows
    @RestAction(value = "${instance}/${name}", method = "GET")
    public Cube getCubeDefinition(@In String instance, @In String name)
    {
        logger.debug(MessageBundle.getMessage(this.request.getServletContext(), "CUBEGETDIMENSIONS") + instance + ":" + name);
        try
        {
            return getCubeWithDimensions(instance, name);
        }
        catch (ApiException ex)
        {
            // Rethrown unchanged so that a status code chosen deeper down is not flattened into
            // the 500 built by the handler below; every handler here repeats this pattern.
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "CUBEGETDIMENSIONSERROR") + instance + ":" + name, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    /**
     * Lists the cubes of one instance by sending the fixed MdxQueries.cubeListQuery path. On
     * success the upstream status and body bytes are passed through as they are, and an
     * unsuccessful status becomes an ApiException carrying that same code.
     */
    @SneakyThrows
    @RestAction(value = "${instance}", method = "GET")
    public JsonResult getCubes(@In String instance)
    {
        logger.debug(MessageBundle.getMessage(this.request.getServletContext(), "INSTANCEGETCUBES") + instance);

        String query = MdxQueries.cubeListQuery;

        try
        {
            final Response response = executeGet(instance, query);
            if (!response.isSuccessful())
            {
                throw new ApiException(JsonResult.error(response.code(), MessageBundle.getMessage(this.request.getServletContext(), "CUBEREQUESTERROR")));
            }

            return JsonResult.success(response.code(), response.body().bytes());
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // This log line appends the query, not the instance.
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "INSTANCEGETCUBESERROR") + query, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/dimensions-hierarchies", method = "GET")
    public JsonResult getCubeDimensionAndHierarchies(@In String instance, @In String cube)
    {
        try
        {
            // Asks for the cube's name with each dimension expanded to its hierarchy names, using
            // OData $select and $expand, with semicolons separating the options nested inside an
            // $expand.
            final Response response = executeGet(instance, "/Cubes('" + keyLiteral(cube) + "')?$select=Name&$expand=" + "Dimensions($select=Name;$expand=" + "Hierarchies($select=Name))");

            if (!response.isSuccessful())
            {
                // The client message carries only the cube name, while the log in the catch below
                // carries instance:cube.
                throw new ApiException(JsonResult.error(response.code(), MessageBundle.getMessage(this.request.getServletContext(), "CUBEDIMENSIONHIERARCHYUNABLETORETRIEVE") + cube));
            }

            return JsonResult.success(response.code(), response.body().bytes());
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "CUBEDIMENSIONHIERARCHYUNABLETORETRIEVE") + instance + ":" + cube, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/views", method = "GET")
    public JsonResult getCubeAllViews(@In String instance, @In String cube)
    {
        try
        {
            // Passing null to getCubeViewsCombined leaves the choice of views to that method,
            // whereas the POST variant below passes the parsed body. The result is serialized with
            // the shared Gson setup from Helper and sent as UTF-8 bytes.
            return JsonResult.success(Helper.buildGson().toJson(getCubeViewsCombined(instance, cube, null)).getBytes(StandardCharsets.UTF_8));
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "VIEWUNABLETORETRIEVE") + instance + ":" + cube, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/views", method = "POST")
    public JsonResult getCubeSelectedViews(@In String instance, @In String cube)
    {
        try
        {
            // The body supplies the view selection that getCubeViewsCombined receives.
            GetCubeViewsRequest viewsRequest = body(GetCubeViewsRequest.class);
            return JsonResult.success(Helper.buildGson().toJson(getCubeViewsCombined(instance, cube, viewsRequest)).getBytes(StandardCharsets.UTF_8));
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(request.getServletContext(), "VIEWUNABLETORETRIEVE") + instance + ":" + cube, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/${view}", method = "GET")
    public JsonResult getCubeViewDefinition(@In String instance, @In String cube, @In String view)
    {
        // The trailing ? is already in place for either suffix chosen below.
        String requestQuery = "/Cubes('" + keyLiteral(cube) + "')/Views('" + keyLiteral(view) + "')?";

        // Any query string on the incoming request replaces the default MdxQueries.nativeViewQuery
        // entirely, so callers supplying options must include all they need. Example: cube Sales,
        // view Q1 and ?$expand=X give /Cubes('Sales')/Views('Q1')?$expand=X.
        String query = (!StringUtils.isEmpty(request.getQueryString())) ? requestQuery + request.getQueryString() : requestQuery + MdxQueries.nativeViewQuery;

        Response response;
        try
        {
            // Only an instance that is null or blank after trimming gets the 404. Unlike the
            // handlers above, an unsuccessful upstream response is returned as an error result
            // with the upstream code and body text instead of being thrown.
            if (instance != null && instance.trim().length() > 0)
            {
                response = executeGet(instance, query);
                if (response.isSuccessful())
                {
                    return JsonResult.success(response.body().bytes());
                }
                else
                {
                    return JsonResult.error(response.code(), response.body().string());
                }
            }
            else
            {
                return JsonResult.error(404, MessageBundle.getMessage(this.request.getServletContext(), "INSTANCENOTFOUND"));
            }
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "VIEWMETADATAERROR") + instance + ":" + cube + ":" + view + ":" + query, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/${view}/execute", method = "GET")
    public JsonResult getCubeViewData(@In String instance, @In String cube, @In String view)
    {
        // Same path scheme as the view definition, with /tm1.Execute appended.
        String requestQuery = "/Cubes('" + keyLiteral(cube) + "')/Views('" + keyLiteral(view) + "')/tm1.Execute?";

        // MdxQueries.mdxAxesParentsNoDrill is used only when the request has no query string of
        // its own.
        String query = (!StringUtils.isEmpty(request.getQueryString())) ? requestQuery + request.getQueryString() : requestQuery + MdxQueries.mdxAxesParentsNoDrill;

        Response response;
        try
        {
            if (instance != null && instance.trim().length() > 0)
            {
                // This is the only handler here that calls executePost directly, even though the
                // client sends a GET.
                response = executePost(instance, query);
                if (response.isSuccessful())
                {
                    return JsonResult.success(response.body().bytes());
                }
                else
                {
                    return JsonResult.error(response.code(), response.body().string());
                }
            }
            else
            {
                return JsonResult.error(404, MessageBundle.getMessage(this.request.getServletContext(), "INSTANCENOTFOUND"));
            }
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "CUBEREQUESTERROR") + instance + ":" + cube + ":" + view + ":" + query, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/canvas-view-data", method = "POST")
    public JsonResult getCanvasCubeViewData(@In String instance, @In String cube)
    {
        try
        {
            // Instance and cube from the path overwrite whatever the body set, so the URL decides
            // which cube is read.
            final CanvasViewDataRequest dataRequest = body(CanvasViewDataRequest.class);
            dataRequest.setInstance(instance);
            dataRequest.setCube(cube);
            // The view type is matched by case-insensitive suffix, the MDX name first and then the
            // native one. A null or unmatched type falls through to the canvas path, since
            // StringUtils.endsWithIgnoreCase returns false for null.
            if (StringUtils.endsWithIgnoreCase(dataRequest.getViewType(), MdxQueries.mdxViewName))
            {
                return getCubeDataViaMDXView(dataRequest);
            }
            else if (StringUtils.endsWithIgnoreCase(dataRequest.getViewType(), MdxQueries.nativeViewName))
            {
                return getCubeDataViaNativeView(dataRequest);
            }
            else
            {
                return getCubeDataViaCanvasView(dataRequest);
            }
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "CUBEDATAREQUESTERROR") + instance + ":" + cube, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/${view}/canvas-view-definition", method = "GET")
    public JsonResult getCanvasPublicViewDefinition(@In String instance, @In String cube, @In String view)
    {
        try
        {
            // The last argument to getCanvasView is false here and true in the private-view
            // handler below; the two handlers otherwise match.
            return JsonResult.success(Helper.buildGson().toJson(getCanvasView(instance, cube, view, false)).getBytes(StandardCharsets.UTF_8));
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "CUBEDATAREQUESTERROR") + instance + ":" + cube, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/${view}/canvas-private-view-definition", method = "GET")
    public JsonResult getCanvasPrivateViewDefinition(@In String instance, @In String cube, @In String view)
    {
        try
        {
            return JsonResult.success(Helper.buildGson().toJson(getCanvasView(instance, cube, view, true)).getBytes(StandardCharsets.UTF_8));
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "CUBEDATAREQUESTERROR") + instance + ":" + cube, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/canvas-view-mdx", method = "POST")
    public JsonResult getCanvasViewMDX(@In String instance, @In String cube)
    {
        try
        {
            final CanvasViewDataRequest dataRequest = body(CanvasViewDataRequest.class);
            dataRequest.setInstance(instance);
            dataRequest.setCube(cube);
            // Whatever extractCanvasViewMDX returns is serialized with Gson and sent as UTF-8
            // bytes.
            return JsonResult.success(Helper.buildGson().toJson(extractCanvasViewMDX(dataRequest)).getBytes(StandardCharsets.UTF_8));
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "CUBECANVASMDXREQUESTERROR") + instance + ":" + cube, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/convert-view", method = "POST")
    public JsonResult convertCubeView(@In String instance, @In String cube)
    {
        try
        {
            final CanvasViewConversionRequest dataRequest = body(CanvasViewConversionRequest.class);
            dataRequest.setInstance(instance);
            dataRequest.setCube(cube);
            // getViewConversion builds the JsonResult itself, so its status reaches the client
            // unchanged.
            return getViewConversion(dataRequest);
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "CUBEDATAREQUESTERROR") + instance + ":" + cube, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/${view}/save", method = "POST")
    public JsonResult saveCubeViewSaveRequest(@In String instance, @In String cube, @In String view)
    {
        try
        {
            // Instance, cube and view from the path override the body's values before saveCubeView
            // runs.
            final CanvasViewSaveRequest saveRequest = body(CanvasViewSaveRequest.class);
            saveRequest.setInstance(instance);
            saveRequest.setCube(cube);
            saveRequest.setView(view);
            return saveCubeView(saveRequest);
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "CUBESAVEREQUESTERROR") + instance + ":" + cube + ":" + view, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/canvas-view-verification", method = "POST")
    public JsonResult verifyCanvasCubeViewConfiguration(@In String instance, @In String cube)
    {
        try
        {
            final CanvasViewDataRequest dataRequest = body(CanvasViewDataRequest.class);
            // A null body becomes a 400 here, and that ApiException passes straight through the
            // first catch rather than becoming a 500.
            if (dataRequest == null)
            {
                throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(this.request.getServletContext(), "CUBEEMPTYCANVASVIEWDATAERROR")));
            }

            dataRequest.setInstance(instance);
            dataRequest.setCube(cube);

            return examineAndUpdateCanvasView(dataRequest);
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(MessageBundle.getMessage(this.request.getServletContext(), "CUBECANVASVIEWUPDATEERROR") + instance + ":" + cube, ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }
}
