/*
 * Exposes dimension data over REST under /api/dimensions: each handler reads path variables, query
 * parameters or a JSON body, hands them to lookup and subset methods inherited from DimensionApi,
 * and wraps the outcome in a JsonResult, mostly by serializing it with Helper.buildGson into UTF-8
 * bytes. The handlers share the inherited request object, used both for query parameters and for
 * the servlet context that MessageBundle needs to build localized error texts. Every handler
 * except info shares one error contract: an ApiException passes through untouched, while any other
 * exception is logged and turned into an ApiException carrying a 500 JsonResult. That result's
 * message is a bundle text followed by request details and the exception's localized message.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.DimensionMdxRequest;
import com.fenrano.rest.api.pojo.DimensionRequest;
import com.fenrano.rest.api.pojo.DimensionSubsetRequest;
import com.fenrano.rest.api.pojo.Element;
import com.fenrano.rest.api.pojo.ElementRequest;
import com.fenrano.rest.api.pojo.SubsetCreateOrUpdateRequest;
import com.fenrano.rest.api.pojo.SubsetDeleteRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/dimensions")
public class DimensionAction extends DimensionApi {
    /**
     * Named by a fixed string rather than by the class, so log configuration has to target the
     * name DimensionAction.
     */
    private final Logger logger = LogManager.getLogger("DimensionAction");

    /**
     * Performs no lookup: a GET on the bare path always answers 400 with a usage hint listing the
     * supported query parameters.
     */
    @RestAction(value = "#", method = "GET")
    public JsonResult info() {

        return JsonResult
                .error(HttpServletResponse.SC_BAD_REQUEST, "url: /api/dimensions/<instance>/<dimension>[?][subset=<subset_name>]&[show-hierarchy=<true|false>]&[attributes=<attr1,attr2>]&[filter=<filter_chars>]");

    }

    @SneakyThrows
    @RestAction(value = "${instance}/${dimension}/${hierarchy}/attributes", method = "GET")
    public JsonResult listDimensionAttributes(@In final String instance, @In final String dimension, @In final String hierarchy) {
        logger.debug("Getting dimension attributes on instance: " + instance + ", dimension: " + dimension);
        try {
            // Whatever getDimensionAttributes returns is turned into JSON text by Gson and then
            // into UTF-8 bytes; a null result would become the JSON text null, not an error.
            return JsonResult.success(Helper.buildGson().toJson(getDimensionAttributes(instance, dimension, hierarchy)).getBytes(StandardCharsets.UTF_8));

        } catch (ApiException apiError) {
            // Rethrown as is so that an ApiException raised inside keeps its own JsonResult
            // instead of being caught by the next branch and rewrapped as a 500.
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to retrieve attributes for dimension[" + dimension + "] on instance[" + instance + "][" + ex.getLocalizedMessage() + "]", ex);
            // The message omits the hierarchy: for instance prod and dimension Region it is the
            // bundle text, then "prod:Region:", then the exception text.
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONATTRIBUTERETRIEVEERROR") + instance + ":" + dimension + ":" + ex.getLocalizedMessage()));
        }

    }

    @RestAction(value = "${instance}/${dimension}/attributes", method = "GET")
    public JsonResult listDimensionAttributes(@In final String instance, @In final String dimension) {
        // Uses the dimension name as the hierarchy name, so /prod/Region/attributes is answered
        // exactly like /prod/Region/Region/attributes.
        return listDimensionAttributes(instance, dimension, dimension);
    }

    @SneakyThrows
    @RestAction(value = "${instance}/${dimension}/hierarchies", method = "GET")
    public JsonResult listDimensionHierarchies(@In final String instance, @In final String dimension) {

        try {
            // StringUtils.isEmpty treats both a missing parameter and "" as absent, which lists
            // every hierarchy; the value is not trimmed, so " " counts as a hierarchy name.
            String hierarchy = request.getParameter("hierarchy");
            if(StringUtils.isEmpty(hierarchy)){
                return JsonResult.success(Helper.buildGson().toJson(getDimensionHierarchies(instance, dimension)).getBytes(StandardCharsets.UTF_8));
            }else{
                return JsonResult.success(Helper.buildGson().toJson(getDimensionHierarchy(instance, dimension, hierarchy)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to retrieve hierarchies for dimension[" + dimension + "] on instance[" + instance + "][" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONHIERARCHYRETRIEVEERROR") + instance + ":" + dimension + ":" + ex.getLocalizedMessage()));
        }

    }

    @SneakyThrows
    @RestAction(value = "${instance}/${dimension}/subsets", method = "POST")
    public JsonResult listDimensionSubsets(@In final String instance, @In final String dimension) {

        try {

            DimensionSubsetRequest dimensionSubsetRequest;
            // The body is optional; when it deserializes to null a fresh DimensionSubsetRequest is
            // used, so the endpoint still answers with whatever defaults that object carries.
            dimensionSubsetRequest = body(DimensionSubsetRequest.class);

            if (dimensionSubsetRequest == null) {
                dimensionSubsetRequest = new DimensionSubsetRequest();
            }

            // Path values always overwrite any instance or dimension sent in the body, so the URL
            // alone decides which dimension is queried.
            dimensionSubsetRequest.setInstance(instance);
            dimensionSubsetRequest.setDimension(dimension);

            return JsonResult.success(Helper.buildGson().toJson(getDimensionSubsets(dimensionSubsetRequest)).getBytes(StandardCharsets.UTF_8));

        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to retrieve subsets for dimension[" + dimension + "] on instance[" + instance + "][" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONSUBSETRETRIEVEERROR") + instance + ":" + dimension + ":" + ex.getLocalizedMessage()));
        }
    }

    @SneakyThrows
    @RestAction(value = "${instance}/${dimension}/${hierarchy}/${subset}/alias", method = "GET")
    public JsonResult getDimensionHierarchySubsetAlias(@In final String instance, @In final String dimension, @In final String hierarchy, @In final String subset) {
        logger.debug("Getting dimension subset alias on instance: " + instance + ", dimension: " + dimension + ", hierarchy: " + hierarchy);
        try {
            // The four-argument getSubsetAlias overload takes the hierarchy from the path; the
            // three-part alias route further down calls the overload without one.
            return JsonResult.success(Helper.buildGson().toJson(getSubsetAlias(instance, dimension, hierarchy, subset)).getBytes(StandardCharsets.UTF_8));

        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to retrieve alias for dimension[" + dimension + "], subset[" + subset + "] on instance[" + instance + "][" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONATTRIBUTERETRIEVEERROR") + instance + ":" + dimension + ":" + ex.getLocalizedMessage()));
        }

    }

    @SneakyThrows
    @RestAction(value = "subset-delete", method = "POST")
    public JsonResult deleteSubset() {

        try {
            SubsetDeleteRequest subsetDeleteRequest;
            // All four identifiers come from the JSON body because the route has no path
            // variables.
            subsetDeleteRequest = body(SubsetDeleteRequest.class);
            logger.debug("Deleting subset: " + subsetDeleteRequest);
            // If the body is null, the first getter throws NullPointerException, which lands in
            // the generic 500 branch; otherwise the JsonResult built by the inherited deleteSubset
            // is returned unchanged, with no Gson step.
            return deleteSubset(subsetDeleteRequest.getInstance(), subsetDeleteRequest.getDimension(),subsetDeleteRequest.getHierarchy(), subsetDeleteRequest.getSubset());
        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to delete subset [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONSUBSETDELETEERROR") + ex.getLocalizedMessage()));
        }
    }

    @SneakyThrows
    @RestAction(value = "${instance}/${dimension}/${subset}/alias", method = "GET")
    public JsonResult getDimensionSubsetAlias(@In final String instance, @In final String dimension, @In final String subset) {
        logger.debug("Getting dimension subset alias on instance: " + instance + ", dimension: " + dimension);
        try {
            // Same flow as the hierarchy variant above, but the alias is looked up without a
            // hierarchy argument.
            return JsonResult.success(Helper.buildGson().toJson(getSubsetAlias(instance, dimension, subset)).getBytes(StandardCharsets.UTF_8));

        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to retrieve alias for dimension[" + dimension + "], subset[" + subset + "] on instance[" + instance + "][" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONATTRIBUTERETRIEVEERROR") + instance + ":" + dimension + ":" + ex.getLocalizedMessage()));
        }
    }

    @SneakyThrows
    @RestAction(value = "${instance}/${dimension}", method = "GET")
    public JsonResult listQueryParameters(@In final String instance, @In final String dimension) {
        logger.debug("Getting elements on instance: " + instance + ", dimension: " + dimension);
        try {
            // Every query parameter is optional; attributes and subset are passed on even when
            // null, while the other three only change the request when present.
            String subset = request.getParameter("subset");
            String showHierarchy = request.getParameter("show-hierarchy");
            String attributes = request.getParameter("attributes");
            String filter = request.getParameter("filter");
            String elementsOnly = request.getParameter("elements-only");

            ElementRequest elementRequest = new ElementRequest("999", instance, dimension);
            elementRequest.setAttribute(attributes);
            elementRequest.setSubset(subset);
            // The value is trimmed and parsed with Boolean.valueOf, which ignores case: " TRUE "
            // sets the flag, while "yes" or "1" parse as false and leave the constructor default
            // untouched.
            if(elementsOnly != null && elementsOnly.trim().length()>0){
                boolean eo = Boolean.valueOf(elementsOnly.trim());
                if(eo) {
                    elementRequest.setElementsOnly(true);
                }
            }

            // Only a non-blank filter is stored, and it is stored trimmed: " ab " becomes "ab",
            // while "   " leaves the filter unset.
            if(filter != null && filter.trim().length()>0){
                elementRequest.setFilter(filter.trim());
            }

            // Must equal "true" ignoring case after trimming; any other value, such as "1", leaves
            // the flag at its default.
            if (showHierarchy != null && showHierarchy.trim().length()>0){
                if(showHierarchy.trim().equalsIgnoreCase("true")) {
                    elementRequest.setShowHierarchy(true);
                }
            }

            // The fully built request goes to the shared lookup, and the resulting element array
            // is serialized by Gson.
            Element[] elements = getElementsByElementRequest(elementRequest);
            return JsonResult.success(Helper.buildGson().toJson(elements).getBytes(StandardCharsets.UTF_8));
        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to retrieve elements for dimension[" + dimension + "] on instance[" + instance + "][" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONELEMENTRETRIEVEERROR") + instance + ":" + dimension + ":" + ex.getLocalizedMessage()));
        }

    }

    @SneakyThrows
    @RestAction(value = "${instance}/${dimension}/${subset}", method = "GET")
    public JsonResult listDimensionElementsBySubset(
            @In final String instance,
            @In final String dimension,
            @In final String subset) {

        logger.debug("Getting elements on instance: " + instance + ", dimension: " + dimension + ", subset: " + subset);

        try {
            String showHierarchy = request.getParameter("show-hierarchy");
            String attributes = request.getParameter("attributes");
            String filter = request.getParameter("filter");
            String elementsOnly = request.getParameter("elements-only");

            // Builds the same request as listQueryParameters, except that the subset comes from
            // the path, so any subset query parameter is not read here.
            ElementRequest elementRequest = new ElementRequest("999", instance, dimension);
            elementRequest.setAttribute(attributes);
            elementRequest.setSubset(subset);
            if(elementsOnly != null && elementsOnly.trim().length()>0){
                boolean eo = Boolean.valueOf(elementsOnly.trim());
                if(eo) {
                    elementRequest.setElementsOnly(true);
                }
            }

            if(filter != null && filter.trim().length()>0){
                elementRequest.setFilter(filter.trim());
            }

            if (showHierarchy != null && showHierarchy.trim().length()>0){
                if(showHierarchy.trim().equalsIgnoreCase("true")) {
                    elementRequest.setShowHierarchy(true);
                }
            }

            Element[] elements = getElementsByElementRequest(elementRequest);
            return JsonResult.success(Helper.buildGson().toJson(elements).getBytes(StandardCharsets.UTF_8));

        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            // Unlike the other element routes, both the log line and the error message also carry
            // the subset name.
            logger.error("Unable to get elements from instance[" + instance + "], dimension[" + dimension + "], subset[" + subset + "][" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONELEMENTRETRIEVEERROR") + instance + ":" + dimension + ":" + subset + ":" + ex.getLocalizedMessage()));
        }

    }

    /**
     * Returns the map itself rather than a JsonResult, keyed by the id of each posted
     * ElementRequest.
     */
    @SneakyThrows
    @RestAction(value = "#", method = "POST")
    public HashMap<String, Element[]> listDimensionsElementsByPost() {
        // Stays null when the body is null or an empty array, so such a call yields null rather
        // than an empty map.
        HashMap<String, Element[]> response = null;

        try {
            ElementRequest[] elementRequests = body(ElementRequest[].class);

            logger.debug("Getting elements by post request: " + elementRequests);

            if (elementRequests != null && elementRequests.length>0) {
                response = new HashMap<>();

                logger.debug("Request Size: " + elementRequests.length);

                // Requests are processed one after another; an exception from any of them leaves
                // the loop, so results already gathered are discarded and only the error is
                // reported.
                for (ElementRequest elementRequest : elementRequests
                ) {
                    logger.debug("ElementRequest: " + elementRequest);
                    Element[] responseDimensionValues = getElementsByElementRequest(elementRequest);
                    logger.debug("ElementResponse: " + responseDimensionValues);
                    // A repeated id overwrites the earlier entry, so two requests with id "a"
                    // leave only the second result; a null id is accepted as a HashMap key.
                    response.put(elementRequest.getId(), responseDimensionValues);
                }
            }

        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to retrieve element dimensions [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONELEMENTRETRIEVEERROR") + ex.getLocalizedMessage()));
        }
        return response;
    }

    @SneakyThrows
    @RestAction(value = "${instance}/list", method = "POST")
    public JsonResult listDimensionsByPost(@In final String instance) {

        try {
            DimensionRequest dimensionRequest = body(DimensionRequest.class);
            logger.debug("Getting dimensions by post request: " + dimensionRequest);

            // A missing body falls back to a new DimensionRequest, whose formatResult value then
            // picks the branch below.
            if (dimensionRequest == null) {
                dimensionRequest = new DimensionRequest();
            }

            // The path instance always replaces any instance sent in the body.
            dimensionRequest.setInstance(instance);
            // When formatResult is true the getServerDimensions result is serialized with Gson;
            // otherwise the getServerDimensionsByCustomQuery result goes to JsonResult.success
            // without any Gson step.
            if (dimensionRequest.isFormatResult()) {
                return JsonResult.success(Helper.buildGson().toJson(getServerDimensions(dimensionRequest)).getBytes(StandardCharsets.UTF_8));
            } else {
                return JsonResult.success(getServerDimensionsByCustomQuery(dimensionRequest));
            }

        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to retrieve dimensions [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONSRETRIEVEERROR") + ex.getLocalizedMessage()));
        }
    }

    @SneakyThrows
    @RestAction(value = "${instance}/${dimension}/mdx", method = "POST")
    public JsonResult listDimensionsElementsByMdxPost(
            @In final String instance,
            @In final String dimension) {

        try {
            ElementRequest mdxRequest = body(ElementRequest.class);

            // The posted ElementRequest goes to the same lookup used by the GET element routes,
            // and the element array is serialized with Gson.
            Element[] responseDimensionValues = getElementsByElementRequest(mdxRequest);
            return JsonResult.success(Helper.buildGson().toJson(responseDimensionValues).getBytes(StandardCharsets.UTF_8));
        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to get elements by mdx [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "DIMENSIONELEMENTRETRIEVEVIAMDXERROR") + ex.getLocalizedMessage()));
        }

    }

    @SneakyThrows
    @RestAction(value = "${instance}/${dimension}/subset", method = "POST")
    public JsonResult createOrUpdateSubset(
            @In final String instance,
            @In final String dimension) {

        try {
            SubsetCreateOrUpdateRequest subsetRequest = body(SubsetCreateOrUpdateRequest.class);

            // The overload taking the request object builds the JsonResult itself, and it is
            // returned unchanged.
            return createOrUpdateSubset(subsetRequest);

        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to create/update subset [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "SUBSETUPDATEERROR") + ex.getLocalizedMessage()));
        }
    }

    @SneakyThrows
    @RestAction(value = "${instance}/drill-mdx", method = "POST")
    public JsonResult getMdxDrillAction(
            @In final String instance) {

        try {
            DimensionMdxRequest mdxRequest = body(DimensionMdxRequest.class);
            // A null body makes this call throw NullPointerException, ending in the 500 branch;
            // otherwise the path instance overrides any instance in the body.
            mdxRequest.setInstance(instance);
            // The value produced by formulateMdx is serialized with Gson, the same way as the
            // lookup results above.
            return JsonResult.success(Helper.buildGson().toJson(formulateMdx(mdxRequest)).getBytes(StandardCharsets.UTF_8));

        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("Unable to formulate Drill MDX [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "SUBSETUPDATEERROR") + ex.getLocalizedMessage()));
        }
    }
}
