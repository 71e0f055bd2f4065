/*
 * Gives REST action classes shared helpers for talking to a TM1 instance over its OData REST API.
 * Each helper builds a resource path with names quoted by quoteODataString, sends it through the
 * inherited executeGet or executeDelete, and parses the JSON body into pojos with Helper.
 * Dimension definitions, cube dimension lists, subset aliases and instance capabilities are kept
 * in a cache held on the servlet context, so every session shares them until they expire. Version
 * checks read TM1 versions already stored in the HttpProxySession for the current request, so they
 * report false for any instance whose version has not been put there yet.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.Cube;
import com.fenrano.rest.api.pojo.CubeOData;
import com.fenrano.rest.api.pojo.CubesOData;
import com.fenrano.rest.api.pojo.Dimension;
import com.fenrano.rest.api.pojo.Element;
import com.fenrano.rest.api.pojo.ElementMetadata;
import com.fenrano.rest.api.pojo.InstanceCapabilities;
import com.fenrano.rest.api.pojo.MdxResponseOData;
import com.fenrano.rest.api.pojo.SearchCubesQueryOData;
import com.fenrano.rest.api.pojo.SubsetAliasOData;
import com.fenrano.rest.api.pojo.SubsetCheckOData;
import com.fenrano.rest.api.pojo.TM1Version;
import com.fenrano.rest.api.pojo.ViewAxisElementsAliasAndSelection;
import com.fenrano.rest.api.pojo.ViewAxisOData;
import com.fenrano.rest.api.pojo.ViewAxisSubsetElementOData;
import com.fenrano.rest.api.pojo.ViewDefinitionOData;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The request object and the executeGet and executeDelete calls used throughout are not declared
 * here and come from the superclass chain.
 */
public class TokenActionBase extends ActionBase {

    private final Logger logger = LogManager.getLogger("TM1ActionBase");

    /**
     * Builds the name of the cube that holds a cube's cell annotations, for example "Sales"
     * becomes "}CellAnnotations_Sales".
     */
    protected String getAnnotationCubeName(String cubeName) {

        StringBuilder annotationCubeNameBuilder = new StringBuilder();
        annotationCubeNameBuilder.append("}CellAnnotations_");
        annotationCubeNameBuilder.append(cubeName);

        return annotationCubeNameBuilder.toString();
    }


    /**
     * Returns only the element list from the fuller lookup, so the result is null when the
     * dimension is not found on that axis or its subset has no elements.
     */
    protected List<Element> getViewDimensionElements(String tm1instance, String cubeName, String viewName, String viewDimension, String dimension) {

        return getViewDimensionElementsAndElementSelected(tm1instance, cubeName, viewName, viewDimension, dimension).getElements();

    }

    /**
     * Looks up, for one dimension on the titles axis of a public view, which element is selected
     * and which alias its subset shows, using a single GET. A failed request is not thrown: the
     * caller gets an empty result with neither value set, and the element list is never filled
     * here.
     */
    @SneakyThrows
    protected ViewAxisElementsAliasAndSelection getViewDimensionTitleElementSelectedAndAlias(String tm1instance, String cubeName, String viewName, String dimension) {

        ViewAxisElementsAliasAndSelection viewAxisElementsAliasAndSelection = new ViewAxisElementsAliasAndSelection();

        Response response;

        // The expand pulls each title's subset together with its hierarchy's dimension name, which
        // is what the loop matches on, plus the selected title element.
        if ((response = executeGet(tm1instance, "/Cubes('" + quoteODataString(cubeName) + "')/Views('" + quoteODataString(viewName) + "')?" +
                "$expand=tm1.NativeView/Titles/Subset($select=Name,Alias,Expression;$expand=Hierarchy($select=Name;$expand=Dimension($select=Name))),tm1.NativeView/Titles/Selected($select=Name)")).isSuccessful()) {

            ViewDefinitionOData viewDefinitionOData = Helper.fromJson(response.body().bytes(), ViewDefinitionOData.class);

            if (viewDefinitionOData.getTitles() != null && !viewDefinitionOData.getTitles().isEmpty()) {
                for (ViewAxisOData axisTitle : viewDefinitionOData.getTitles()) {

                    // Dimension names are compared without regard to case, and only the first
                    // matching title is used because of the break below.
                    if (axisTitle.Subset.Hierarchy.getDimension().getName().equalsIgnoreCase(dimension)) {

                        if (axisTitle.Selected != null && StringUtils.isNotEmpty(axisTitle.Selected.getName())) {
                            logger.debug("Element Selected on Dimension Found: " + axisTitle.Selected.getName());
                            viewAxisElementsAliasAndSelection.setElementNameSelected(axisTitle.Selected.getName());
                        } else {
                            logger.warn("NO ELEMENT SELECTED FOUND on Dimension: " + dimension);
                        }

                        if (StringUtils.isNotEmpty(axisTitle.Subset.Alias)) {
                            logger.debug("Alias Set on Dimension: " + axisTitle.Subset.Alias);
                            viewAxisElementsAliasAndSelection.setAliasSet(axisTitle.Subset.Alias);
                        }

                        break;
                    }
                }
            }
        }

        return viewAxisElementsAliasAndSelection;
    }


    /**
     * Reads one named axis of a public view ("columns", "rows" or "titles", in any case) and
     * returns the elements of the given dimension's subset, its selected element and its alias.
     * Elements stay null rather than empty when the request fails, the axis name is unknown, the
     * dimension is not on that axis, or its subset has no elements.
     */
    @SneakyThrows
    protected ViewAxisElementsAliasAndSelection getViewDimensionElementsAndElementSelected(String tm1instance, String cubeName, String viewName, String viewDimension, String dimension) {

        ViewAxisElementsAliasAndSelection viewAxisElementsAliasAndSelection = new ViewAxisElementsAliasAndSelection();

        List<Element> elements = null;

        // viewDimension is placed into the expand path unchanged, so it must be the axis name the
        // server expects, for example "Rows" gives "$expand=tm1.NativeView/Rows/Subset(...)".
        String expandTM1NativeView = "$expand=tm1.NativeView/" + viewDimension + "/Subset($select=Name,Alias,Expression;$expand=Elements($select=Name,Attributes);$expand=Hierarchy($select=Name;$expand=Dimension($select=Name)))";
        // Only titles carry a selected element, so Selected is expanded only for that axis; for
        // columns and rows the selected name is never set.
        if (viewDimension != null && viewDimension.equalsIgnoreCase(NativeViewAxis.Titles.toString())) {
            expandTM1NativeView += ",tm1.NativeView/" + viewDimension + "/Selected($select=Name)";
        }

        Response response;

        if ((response = executeGet(tm1instance, "/Cubes('" + quoteODataString(cubeName) + "')/Views('" + quoteODataString(viewName) + "')?" + expandTM1NativeView)).isSuccessful()) {

            ViewDefinitionOData viewDefinitionOData = Helper.fromJson(response.body().bytes(), ViewDefinitionOData.class);

            List<ViewAxisOData> elementssDimensions = null;

            // The axis name picks which list of the parsed view is searched; the comparison
            // ignores case, so "ROWS" and "rows" read the same list.
            if (viewDimension.equalsIgnoreCase("columns")) {
                elementssDimensions = viewDefinitionOData.getColumns();
            } else if (viewDimension.equalsIgnoreCase("rows")) {
                elementssDimensions = viewDefinitionOData.getRows();
            } else if (viewDimension.equalsIgnoreCase("titles")) {
                elementssDimensions = viewDefinitionOData.getTitles();
            }

            // Any other axis name, or a view with no entries on that axis, leaves this list null
            // and the elements null.
            if (elementssDimensions != null)
            for (ViewAxisOData elementsDimension : elementssDimensions) {

                if (elementsDimension.Subset.Hierarchy.getDimension().getName().equalsIgnoreCase(dimension)) {

                    // The list is created only when there is at least one element, which keeps the
                    // null result for empty subsets.
                    if (elementsDimension.Subset.Elements != null && elementsDimension.Subset.Elements.length > 0) {

                        elements = new ArrayList<>();

                        for (ViewAxisSubsetElementOData elementOData : elementsDimension.Subset.Elements) {

                            Element element = new Element();

                            element.setName(elementOData.Name);
                            element.setType(elementOData.Type);
                            element.setIndex(elementOData.Index);
                            element.setLevel(elementOData.Level);
                            element.setAttributes(elementOData.Attributes);

                            elements.add(element);
                        }
                    }

                    if (elementsDimension.Selected != null && StringUtils.isNotEmpty(elementsDimension.Selected.getName())) {
                        logger.debug("Element Selected on Dimension Found: " + elementsDimension.Selected.getName());
                        viewAxisElementsAliasAndSelection.setElementNameSelected(elementsDimension.Selected.getName());
                    }

                    if (StringUtils.isNotEmpty(elementsDimension.Subset.Alias)) {
                        logger.debug("Alias on Dimension Found: " + elementsDimension.Subset.Alias);
                        viewAxisElementsAliasAndSelection.setAliasSet(elementsDimension.Subset.Alias);
                    }

                    // Only the first axis entry whose dimension matches is used.
                    break;
                }
            }
        }

        //set elements
        viewAxisElementsAliasAndSelection.setElements(elements);

        return viewAxisElementsAliasAndSelection;
    }


    /**
     * Builds the feature flags for an instance from the TM1 version stored in the session and
     * caches them in the global cache per instance name, lower-cased. Because that cache is
     * shared, flags built in one session are returned to other sessions for the same instance
     * until the entry expires.
     */
    @SneakyThrows
    protected InstanceCapabilities getInstanceCapabilities(String tm1instance) {

        InstanceCapabilities instanceCapabilities;

        Cache<Object, Object> cache = getCacheGlobal();
        String cacheKey = "INSTANCE-CAPABILITIES-" + tm1instance.toLowerCase();

        if ((instanceCapabilities = (InstanceCapabilities) cache.getIfPresent(cacheKey)) == null) {

            Response response;

            // The configuration request only has to succeed; its body is not read, and all flags
            // come from the stored version.
            if ((response = executeGet(tm1instance, "/Configuration")).isSuccessful()) {

                instanceCapabilities = new InstanceCapabilities();

                // Each flag turns on independently, so a version that passes the PA check but not
                // the 2.0.3 check gets alternate hierarchies, MDX views and session-id login but
                // no calculation tracing.
                if (isAtLeast1022FP6(tm1instance)) {
                    instanceCapabilities.setDrillThrough(true);
                }

                if (isAtLeastPA(tm1instance)) {
                    instanceCapabilities.setAlternateHierarchies(true);
                    instanceCapabilities.setMDXView(true);
                    instanceCapabilities.setTM1WebLoginWithTM1SessionId(true);
                }

                if (isAtLeastPA_2_0_3(tm1instance)) {
                    instanceCapabilities.setTraceCalculation(true);
                }

                // Only successful lookups are cached; a failure throws below and the next call
                // asks the server again.
                cache.put(cacheKey, instanceCapabilities);
            } else {
                throw new ApiException(JsonResult.error(response.code(), response.body().bytes()));
            }
        }

        return instanceCapabilities;

    }


    /**
     * Fetches a dimension with its hierarchies, default hierarchy, public and private subsets and
     * element attributes, caching the parsed result globally. A 401 is turned into the localised
     * UNAUTHORISED message; any other failure passes the server's response body on as the error
     * text, and nothing is cached.
     */
    @SneakyThrows
    protected Dimension getDimensionDefinitionFromCache(String tm1instance, String dimension) {

        Dimension dimensionOData;

        Cache<Object, Object> cache = getCacheGlobal();
        // The key ignores case and spaces in the dimension name, for example instance "Prod" and
        // dimension "Cost Center" give "DIMENSION-DEFINITION-prod - costcenter", so "costcenter"
        // hits the same entry.
        String cacheKey = "DIMENSION-DEFINITION-" + tm1instance.toLowerCase() + " - " + caseAndSpaceInsensitive(dimension);

        if ((dimensionOData = (Dimension) cache.getIfPresent(cacheKey)) == null) {

            // The same select and expand clause is applied to both Hierarchies and
            // DefaultHierarchy so both carry subsets and attributes in the same shape.
            String selectExpandHierarchy = "$select=Name,Subsets,PrivateSubsets,ElementAttributes;" +
                    "$expand=Subsets($select=Name,UniqueName,Expression);" +
                    "$expand=PrivateSubsets($select=Name,UniqueName,Expression);" +
                    "$expand=ElementAttributes($select=Name,Type)";

            Response response;

            if (!(response = executeGet(tm1instance, "/Dimensions('" + quoteODataString(dimension) + "')?$select=Name,UniqueName,Attributes&$expand=Hierarchies(" +
                    selectExpandHierarchy + ")," +
                    "DefaultHierarchy(" + selectExpandHierarchy + ")")).isSuccessful()) {

                if (response.code() == 401) {
                    throw new ApiException(JsonResult.error(401, MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
                } else {
                    String errorMessage = response.body().string();

                    try {
                        errorMessage = response.body().string();
                    } catch (Exception ex) {
                        logger.error("dimension definition retrieval exception [" + ex.getLocalizedMessage() + "]", ex);
                    }

                    throw new ApiException(JsonResult.error(response.code(), errorMessage));
                }
            }

            // Reached only on success, since both failure branches above throw.
            dimensionOData = Helper.fromJson(response.body().bytes(), Dimension.class);

            cache.put(cacheKey, dimensionOData);
        }

        return dimensionOData;
    }


    /**
     * Tells whether a named element attribute of a dimension is an alias, using the cached
     * definition, so repeated checks cost no request. Only the default hierarchy's attributes are
     * examined, and the answer is false when that hierarchy or its attribute list is missing or
     * empty.
     */
    protected boolean isAlias(String tm1Instance, String dimension, String attribute) {

        boolean isAlias = false;

        Dimension dimensionOData = getDimensionDefinitionFromCache(tm1Instance, dimension);

        if (dimensionOData.getDefaultHierarchy() != null &&
                dimensionOData.getDefaultHierarchy().getElementAttributes() != null &&
                !dimensionOData.getDefaultHierarchy().getElementAttributes().isEmpty()) {
            for (Map<String, JsonElement> attrib : dimensionOData.getDefaultHierarchy().getElementAttributes()) {
                // Both name and type are compared without regard to case; an attribute
                // {"Name":"Description","Type":"Alias"} matches "description", while one of type
                // "String" does not.
                if (StringUtils.equalsIgnoreCase(attribute, attrib.get("Name").getAsString())
                        && StringUtils.equalsIgnoreCase("Alias", attrib.get("Type").getAsString())) {
                    isAlias = true;
                    break;
                }
            }
        }

        return isAlias;
    }

    /**
     * Returns a cube with the names of its dimensions, cached globally per instance and case- and
     * space-insensitive cube name. A cached entry is returned before any request, so both server
     * calls below happen at most once per entry lifetime.
     */
    @SneakyThrows
    protected Cube getCubeWithDimensions(String tm1instance, String cube) {

        Cube cubeDimensions = null;

        Cache<Object, Object> cache = getCacheGlobal();
        // The key has the form "CUBEDIMENSIONS-<instance lower-cased> - <cube without spaces,
        // lower-cased>".
        String cacheKey = "CUBEDIMENSIONS-" + tm1instance.toLowerCase() + " - " + caseAndSpaceInsensitive(cube);
        cubeDimensions = (Cube) cache.getIfPresent(cacheKey);
        logger.debug("Cube from cache [" + cubeDimensions + "], for cube [" + cube + "]");

        if (cubeDimensions != null) {
            return cubeDimensions;
        }

        Response response;

        if ((response = executeGet(tm1instance, "/Cubes('" + quoteODataString(cube) + "')?$select=Name,Dimensions&$expand=Dimensions($select=Name)")).isSuccessful()) {

            cubeDimensions = new Cube(cube);
            cubeDimensions = Helper.fromJson(response.body().bytes(), Cube.class);

            //sandboxes dimension found as the first dimension of the cube
            if (cubeDimensions.getDimensions() != null && !cubeDimensions.getDimensions().isEmpty() &&
                    cubeDimensions.getDimensions().get(0).getName().equalsIgnoreCase(MdxQueries.sandboxesFolder)) {

                Response responseSandboxCubes;

                // When the cube's first dimension has the sandbox name, this second request lists
                // the cubes whose dimensions include one of that name; the cube keeps that first
                // dimension only if it appears in the list.
                if ((responseSandboxCubes = executeGet(tm1instance, "/Cubes?$select=Name&$filter=Dimensions/any(dimension: dimension/Name eq '" + MdxQueries.sandboxesFolder + "')")).isSuccessful()) {

                    boolean removeSandboxDimension = true;

                    CubesOData cubesOData;
                    if ((cubesOData = Helper.fromJson(responseSandboxCubes.body().bytes(), CubesOData.class)) != null
                            && cubesOData.getValue() != null && !cubesOData.getValue().isEmpty()) {
                        for (Cube cubeSandboxes : cubesOData.getValue()) {
                            // This comparison is case-sensitive, unlike the cache key, so the cube
                            // name must be spelled exactly as the server returns it for the
                            // dimension to be kept.
                            if (StringUtils.equals(cubeSandboxes.getName(), cube)) {
                                removeSandboxDimension = false;
                                break;
                            }
                        }
                    }

                    // The sandbox dimension is dropped from the front, so index 0 of the cached
                    // list then holds the cube's next dimension.
                    if (removeSandboxDimension) {
                        cubeDimensions.getDimensions().remove(0);
                    }
                } else {
                    // The server's error text is only logged; the caller receives the generic
                    // localised cube request error with status 400.
                    logger.error("There was an issue retrieving the list of cubes with user-created sandboxes dimension: " + responseSandboxCubes.body().string());
                    throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "CUBEREQUESTERROR")));
                }
            }

            // The cached list is the one after any sandbox dimension was removed.
            cache.put(cacheKey, cubeDimensions);
        } else if (response.code() == 401) {
            // A 401 keeps its status with the localised UNAUTHORISED message; every other failure
            // becomes a 400 with the cube request error message.
            throw new ApiException(JsonResult.error(401, MessageBundle.getMessage(request.getServletContext(), "UNAUTHORISED")));
        } else {
            throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "CUBEREQUESTERROR")));
        }

        return cubeDimensions;
    }


    /**
     * Reads the user's element attributes in the }Clients dimension and returns the default
     * display value attribute. The result is an empty string when the request fails or that
     * attribute is JSON null.
     */
    protected String getDefaultUserDisplayName(String tm1instance, String user) {

        String userName = "";

        Response response;

        if ((response = executeGet(tm1instance, "/Dimensions('}Clients')/Hierarchies('}Clients')/Elements('" + quoteODataString(user) + "')/Attributes")).isSuccessful()) {
            Map<String, JsonPrimitive> map = Helper.buildGson().fromJson(response.body().string(), new JsonPrimitiveMapType().getType());
            if (!map.get("}TM1_DefaultDisplayValue").isJsonNull()) {
                userName = map.get("}TM1_DefaultDisplayValue").getAsString();
            }
        }

        return userName;
    }

    /**
     * Returns the version stored in the session for the exact instance name, or a newly built
     * TM1Version when none is stored; that object is not added to the session.
     */
    protected TM1Version getTM1Version(String tm1instance) {

        TM1Version tm1Version;

        if (HttpProxySession.getSession(request).getTm1Versions() != null &&
                HttpProxySession.getSession(request).getTm1Versions().get(tm1instance) != null) {
            tm1Version = HttpProxySession.getSession(request).getTm1Versions().get(tm1instance);
            return tm1Version;
        } else {
            return new TM1Version();
        }
    }

    /**
     * Each version check below follows one pattern: it asks the stored version for the instance,
     * looked up by exact name, and returns false when the session holds no versions or none for
     * that instance, so a feature stays off until the version is known. The logged number only
     * labels the check.
     */
    protected boolean isAtLeast1022FP5(String tm1instance) {

        if (HttpProxySession.getSession(request).getTm1Versions() != null
                && HttpProxySession.getSession(request).getTm1Versions().get(tm1instance) != null) {
            logger.debug("TM1 Version to Check: 10.2.2.5");
            return HttpProxySession.getSession(request).getTm1Versions().get(tm1instance).isAtLeast10_2_2_FP5();
        } else {
            return false;
        }
    }

    protected boolean isAtLeast1022FP6(String tm1instance) {

        if (HttpProxySession.getSession(request).getTm1Versions() != null
                && HttpProxySession.getSession(request).getTm1Versions().get(tm1instance) != null) {
            logger.debug("TM1 Version to Check: 10.2.2.6");
            return HttpProxySession.getSession(request).getTm1Versions().get(tm1instance).isAtLeast10_2_2_FP6();
        } else {
            return false;
        }
    }

    protected boolean isAtLeastPA_2_0_3(String tm1instance) {

        if (HttpProxySession.getSession(request).getTm1Versions() != null
                && HttpProxySession.getSession(request).getTm1Versions().get(tm1instance) != null) {
            logger.debug("TM1 Version to Check: 11.1.0.30");
            return HttpProxySession.getSession(request).getTm1Versions().get(tm1instance).isAtLeastPA_2_0_3();
        } else {
            return false;
        }
    }

    protected boolean isAtLeastPA_2_0_4(String tm1instance) {

        if (HttpProxySession.getSession(request).getTm1Versions() != null
                && HttpProxySession.getSession(request).getTm1Versions().get(tm1instance) != null) {
            logger.debug("TM1 Version to Check: 11.2.0.27");
            return HttpProxySession.getSession(request).getTm1Versions().get(tm1instance).isAtLeastPA_2_0_4();
        } else {
            return false;
        }
    }

    protected boolean isAtLeastPA_2_0_5(String tm1instance) {

        if (HttpProxySession.getSession(request).getTm1Versions() != null
                && HttpProxySession.getSession(request).getTm1Versions().get(tm1instance) != null) {
            logger.debug("TM1 Version to Check: 11.3.0.27");
            return HttpProxySession.getSession(request).getTm1Versions().get(tm1instance).isAtLeastPA_2_0_5();
        } else {
            return false;
        }
    }

    protected boolean isAtLeastPA_2_0_5_IF3(String tm1instance) {

        if (HttpProxySession.getSession(request).getTm1Versions() != null
                && HttpProxySession.getSession(request).getTm1Versions().get(tm1instance) != null) {
            logger.debug("TM1 Version to Check: 11.3.00003.1");
            return HttpProxySession.getSession(request).getTm1Versions().get(tm1instance).isAtLeastPA_2_0_5_IF3();
        } else {
            return false;
        }
    }

    /**
     * getInstanceCapabilities relies on this check to enable alternate hierarchies, MDX views and
     * login with a TM1 session id.
     */
    protected boolean isAtLeastPA(String tm1instance) {

        if (HttpProxySession.getSession(request).getTm1Versions() != null
                && HttpProxySession.getSession(request).getTm1Versions().get(tm1instance) != null) {
            logger.debug("TM1 Version to Check: 11.0.0.0");
            return HttpProxySession.getSession(request).getTm1Versions().get(tm1instance).isAtLeastPA();
        } else {
            return false;
        }
    }

    /**
     * Removes the server-side cellset of an MDX response when the application setting asks for it
     * and the response carries an ID.
     */
    protected void deleteCellsets(String tm1instance, MdxResponseOData mdxResponseOData) {
        if (AppSetting.open(request.getServletContext()).getDeleteCellsets() && !StringUtils.isEmpty(mdxResponseOData.getID())) {
            deleteCellsets(tm1instance, mdxResponseOData.getID());
        }
    }

    /**
     * Repeats the setting and ID checks so this overload gives up alone as well. Failures are
     * logged and never thrown, so a failed cleanup does not fail the request that produced the
     * cellset.
     */
    private void deleteCellsets(String tm1instance, String cellSetId) {

        if (AppSetting.open(request.getServletContext()).getDeleteCellsets() && !StringUtils.isEmpty(cellSetId)) {

            try {

                Response response;

                // Only the failure branch acts; a successful delete needs no further step.
                if ((response = executeDelete(tm1instance, "/Cellsets('" + cellSetId + "')")).isSuccessful()) {

                } else {
                    logger.error("Unable to delete cellset with id: " + cellSetId);
                }

            } catch (ApiException e) {
                // Only ApiException is caught here; other exceptions still reach the caller.
                logger.error("Unable to delete cellsets: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the dimension name as the hierarchy name, so this reads subsets of the hierarchy that
     * shares the dimension's name.
     */
    protected String getSubsetAlias(String tm1Instance, String dimension, String subset) {
        return getSubsetAlias(tm1Instance, dimension, dimension, subset);
    }

    /**
     * Finds the alias set on a named subset of a hierarchy, with the subset name matched without
     * regard to case, and caches the answer globally. The result is an empty string when the
     * request fails, the subset is not found or it has no alias.
     */
    @SneakyThrows
    protected String getSubsetAlias(String tm1Instance, String dimension, String hierarchy, String subset) {

        Cache<Object, Object> cache = getCacheGlobal();
        // The hierarchy name is not part of the key, so the same dimension and subset name share
        // one entry across hierarchies.
        String cacheKey = "SUBSETALIAS-" + tm1Instance.toLowerCase() + " - " + caseAndSpaceInsensitive(dimension) + "-" + caseAndSpaceInsensitive(subset);
        String alias = (String) cache.getIfPresent(cacheKey);
        logger.debug("Alias from cache [" + alias + "], for dimension [" + dimension + "]");

        // An empty cached alias fails this check, so subsets with no alias are fetched again on
        // every call, while a non-empty alias is served from the cache.
        if (StringUtils.isNoneEmpty(alias)) {
            return alias;
        }

        Response response;

        if ((response = executeGet(tm1Instance, "/Dimensions('" + quoteODataString(dimension) + "')/Hierarchies('" + quoteODataString(hierarchy) + "')?$expand=Subsets($select=Name,Alias)")).isSuccessful()) {

            SubsetCheckOData subsetCheckOData = Helper.fromJson(response.body().bytes(), SubsetCheckOData.class);

            // The first subset whose name matches wins.
            for (SubsetAliasOData subsetAliasOData : subsetCheckOData.getSubsets()) {
                if (subsetAliasOData.getName().equalsIgnoreCase(subset)) {
                    alias = subsetAliasOData.getAlias();
                    break;
                }
            }
        }

        // The empty-string default is what gets cached and returned, so callers never receive
        // null.
        if (alias == null) {
            alias = "";
        }

        cache.put(cacheKey, alias);

        return alias;
    }

    /**
     * Tests existence by requesting only the subset's name; any unsuccessful response, including
     * authorisation and server errors, is reported as not existing.
     */
    protected boolean subsetExists(String tm1InstanceName, String dimension, String hierarchy, String subsetName) {

        boolean subsetExists = false;
        Response response;

        if ((response = executeGet(tm1InstanceName, "/Dimensions('" + quoteODataString(dimension) + "')/Hierarchies('" + quoteODataString(hierarchy) + "')/Subsets('" + quoteODataString(subsetName) + "')?$select=Name")).isSuccessful()) {
            subsetExists = true;
        }

        return subsetExists;
    }

    /**
     * Normalises names for cache keys, for example "Sales Cube" and "salescube" both give
     * "salescube".
     */
    protected String caseAndSpaceInsensitive(String value) {
        return value.replaceAll("\\s+", "").toLowerCase();
    }

    /**
     * Doubles each single quote so the value can sit inside an OData string literal, for example
     * "O'Brien" becomes "O''Brien".
     */
    private static String quoteODataString(String value) {
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * Returns the cache kept on the HTTP session, creating it on first use with at most 1000
     * entries that expire a set number of minutes after being written, taken from the application
     * settings.
     */
    protected Cache<Object, Object> getCacheSession() {
        Cache<Object, Object> cache;
        if ((cache = (Cache<Object, Object>) request.getSession().getAttribute("CACHE")) == null) {
            AppSetting appSetting = AppSetting.open(request.getServletContext());
            cache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(appSetting.getCacheSessionTimeoutInMinutes(), TimeUnit.MINUTES).build();
            request.getSession().setAttribute("CACHE", cache);
        }
        return cache;
    }

    /**
     * Same as the session cache but held on the servlet context, so every session shares it; all
     * cached lookups in this class use this one.
     */
    protected Cache<Object, Object> getCacheGlobal() {
        Cache<Object, Object> cache;
        if ((cache = (Cache<Object, Object>) request.getServletContext().getAttribute("CACHE")) == null) {
            AppSetting appSetting = AppSetting.open(request.getServletContext());
            // Entries leave after the global timeout from settings, or earlier once 1000 entries
            // are held.
            cache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(appSetting.getCacheGlobalTimeoutInMinutes(), TimeUnit.MINUTES).build();
            request.getServletContext().setAttribute("CACHE", cache);
        }
        return cache;
    }

    /**
     * A value joined with the double-ampersand separator is split into one entry per element.
     * Anything else gives a single entry. Only the whole separator splits, so a single ampersand
     * stays in the element name; empty pieces are dropped.
     */
    protected List<ElementMetadata> extractDimensionAndHierarchies(String dimension, String elements) {

        List<ElementMetadata> elementsMetadata = new ArrayList<>();

        // Each piece, or the whole value, goes through extractDimensionAndHierarchy, so every
        // entry can carry its own hierarchy.
        if (StringUtils.contains(elements, MdxQueries.doubleAmpersand)) {
            String elementsSplit[] = StringUtils.splitByWholeSeparator(elements, MdxQueries.doubleAmpersand);
            for (String element : elementsSplit) {
                elementsMetadata.add(extractDimensionAndHierarchy(dimension, element));
            }
        } else {
            elementsMetadata.add(extractDimensionAndHierarchy(dimension, elements));
        }

        return elementsMetadata;
    }


    /**
     * Separates an optional hierarchy prefix from an element name joined with the double-colon
     * separator. The dimension passed in is kept as given.
     */
    protected ElementMetadata extractDimensionAndHierarchy(String dimension, String elementName) {
        ElementMetadata elementMetadata = new ElementMetadata(dimension, elementName);

        if (StringUtils.isNotEmpty(elementMetadata.getElementName())
                && StringUtils.contains(elementMetadata.getElementName(), MdxQueries.doubleColon)) {

            // split takes the separator as a regular expression and drops trailing empty pieces.
            String hierarchyArray[] = elementMetadata.getElementName().split(MdxQueries.doubleColon);

            // Only a split into exactly two pieces changes the metadata; with any other count the
            // element name stays whole and the hierarchy stays as the constructor set it.
            if (hierarchyArray.length == 2) {
                elementMetadata.setHierarchy(hierarchyArray[0]);
                elementMetadata.setElementName(hierarchyArray[1]);
            }
        }
        return elementMetadata;
    }

    /**
     * Returns the cubes that have a dimension with the given name, or null rather than an empty
     * list when the request fails or no cube uses it.
     */
    @SneakyThrows
    protected List<CubeOData> getCubesUsedWithDimension(String tm1InstanceName, String dimension) {

        List<CubeOData> cubesUsedWithDimension = null;
        Response response;

        // The dimension name is quoted into the OData filter literal, so names containing a single
        // quote still form a valid query.
        if ((response = executeGet(tm1InstanceName, "/Cubes?$select=Name&$filter=Dimensions/any(dimension: dimension/Name eq '" + quoteODataString(dimension) + "')")).isSuccessful()) {
            SearchCubesQueryOData cubesOData;
            if ((cubesOData = Helper.fromJson(response.body().bytes(), SearchCubesQueryOData.class)) != null
                    && cubesOData.getValue() != null && !cubesOData.getValue().isEmpty()) {
                cubesUsedWithDimension = cubesOData.getValue();
            }
        }

        return cubesUsedWithDimension;
    }

    /**
     * Checks one view by requesting it; isPrivate chooses between the PrivateViews and Views
     * collections, and any unsuccessful response counts as the view not existing.
     */
    protected boolean isExistingView(String tm1InstanceName, String cube, String viewName, boolean isPrivate) {

        boolean viewExists = false;
        Response response;

        if ((response = executeGet(tm1InstanceName, "/Cubes('" + quoteODataString(cube) + "')/" + (isPrivate ? "PrivateViews" : "Views") + "('" + quoteODataString(viewName) + "')")).isSuccessful()) {
            viewExists = true;
        }

        return viewExists;
    }


    /**
     * Parses the origin of a given url
     */
    @SneakyThrows
    protected String getWebOrigin(String url) {

        try {
            // HttpUrl.parse returns null for text that is not an http or https URL, and the later
            // call then throws, so a null, blank or unparsable url ends in the catch below.
            HttpUrl parsedUrl = HttpUrl.parse(url.trim());
            String origin = parsedUrl.url().getProtocol() + "://" + parsedUrl.url().getHost() + ":" + parsedUrl.url().getPort();
            logger.debug("tm1web origin retrieved: " + origin);

            return origin;
        } catch (Exception ex) {
            // Every parsing failure becomes a 400 whose message is the localised invalid-URL text
            // followed by the url as given.
            throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "TM1WEBINVALIDURLERROR") + url));
        }
    }

}
