/*
 * Writes cube values over REST under /api/dbs. Three single-value routes differ only in where the
 * value and elements come from: all in the path, value in a JSON body, or both value and elements
 * in the body; the two body-based routes read a Value and forward to the four-segment post. That
 * post and the batch route both call the inherited updateCubeValues with an array of DbsRequest
 * and return its result as Gson JSON in UTF-8. ApiException propagates unchanged, and any other
 * failure is logged and rethrown as a 500 ApiException.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.DbsRequest;
import com.fenrano.rest.api.pojo.Value;

import java.nio.charset.StandardCharsets;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/dbs")
public class DBSAction extends DbrActionBase {

    private final Logger logger = LogManager.getLogger("DBSAction");

    @RestAction(value = "#", method = "GET")
    public JsonResult info() {
        // Usage hint returned as a 400 for the bare route.
        return JsonResult.error(400, "url: POST /api/dbs/<instance>/<value>/<cube>/<element1>,<element2>,...,<elementN>");
    }

    /**
     * Update a single cube value.
     *
     * @param instance Instance name
     * @param value    value to save
     * @param cube     Cube name
     * @param elements list of dimension elements
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "${instance}/${value}/${cube}/${elements}", method = "POST")
    public JsonResult post(@In final String instance, @In final String value, @In final String cube, @In final String elements) {

        logger.debug("saving cube value on instance: " + instance +
                ", value: " + value + ", cube: " + cube + ", elements: " + elements);

        try {
            // The constructor takes instance, cube, elements, value, not the path order instance,
            // value, cube, elements, so the arguments are reordered here.
            DbsRequest dbsRequest = new DbsRequest(instance, cube, elements, value);
            // A single write is wrapped in a one-element array so it goes through the same
            // updateCubeValues call as the batch route.
            String response = Helper.buildGson().toJson(updateCubeValues(new DbsRequest[]{dbsRequest}));
            return JsonResult.success(response.getBytes(StandardCharsets.UTF_8));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("Unable to save cube value [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }

    /**
     * Save cube values using instance, cube and elements parameters, JSON Request payload Value
     *
     * @param instance Instance name
     * @param cube     Cube name
     * @param elements list of dimension elements
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/${elements}", method = "POST")
    public JsonResult post(@In final String instance, @In final String cube, @In final String elements) {

        Value jsonObj;
        try {
            // Only the body's value field is used; elements still come from the path.
            jsonObj = body(Value.class);
            logger.debug("saving cube value[" + jsonObj + "] on instance: " +
                    instance + ", cube: " + cube + ", elements: " + elements);

            final String value = jsonObj.value;
            // The nested post wraps every failure in ApiException, which passes through the catch
            // below unchanged, so the DBSSAVINGERROR prefix there applies only to failures before
            // this call, such as reading the body.
            return this.post(instance, value, cube, elements);
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("Unable to save cube value [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "DBSSAVINGERROR") + ex.getLocalizedMessage()));
        }
    }

    /**
     * Save cube values using instance and cube parameters, JSON Request payload Value with elements
     *
     * @param instance Instance name
     * @param cube     Cube name
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "${instance}/${cube}", method = "POST")
    public JsonResult post(@In final String instance, @In final String cube) {

        try {
            Value jsonObj = body(Value.class);
            logger.debug("saving cube value[" + jsonObj + "] instance: " +
                    instance + ", cube: " + cube);

            final String value = jsonObj.value;
            // Here both value and elements come from the body, so the route carries only instance
            // and cube.
            final String elements = jsonObj.elements;
            return this.post(instance, value, cube, elements);
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("Unable to save value [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "DBSSAVINGERROR") + ex.getLocalizedMessage()));
        }
    }

    /**
     * Update cube values from JSON request payload, array of DbsRequest objects
     *
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "batch", method = "POST")
    public JsonResult post() {
        DbsRequest[] dbsRequestList;
        try {
            // The body must be a JSON array of DbsRequest objects, and the whole array goes to a
            // single updateCubeValues call.
            dbsRequestList = body(DbsRequest[].class);
            logger.debug("saving cube value from batch of dbsRequests received: " + dbsRequestList);
            // A null or empty array skips the update and throws a 400 ApiException, which the
            // first catch rethrows unchanged instead of turning it into a 500.
            if (dbsRequestList != null && dbsRequestList.length > 0) {
                String response = Helper.buildGson().toJson(updateCubeValues(dbsRequestList));
                return JsonResult.success(response.getBytes(StandardCharsets.UTF_8));
            }

            throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "DBSBATCHITEMERROR")));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("Unable to save cube data in batch. [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "DBSBATCHSAVINGERROR") + ex.getLocalizedMessage()));
        }
    }
}
