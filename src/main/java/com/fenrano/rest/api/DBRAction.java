/*
 * Serves REST endpoints for cube data: single and batched cell values, cube and cell annotations,
 * saving comments, drill names and transactions, picklist values, and calculation and feeder
 * traces. Each handler checks path segments or parses a JSON body with the inherited body(...)
 * reader, hands the request to a DbrActionBase method, and usually serializes the result with
 * Helper's Gson as UTF-8 bytes. The single-value GET and the batch POST share one pipeline:
 * prepareDbrResponses first creates response objects for the requests, then
 * batchRequestAndUpdateResponse fills them in. Handlers with a try block let ApiException through
 * unchanged and wrap any other failure as an ApiException, mostly with status 500.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.AnnotationRequest;
import com.fenrano.rest.api.pojo.AnnotationSaveRequest;
import com.fenrano.rest.api.pojo.CellDrillContentRequest;
import com.fenrano.rest.api.pojo.CellDrillRequest;
import com.fenrano.rest.api.pojo.DbrRequest;
import com.fenrano.rest.api.pojo.DbrResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/dbr")
public class DBRAction extends DbrActionBase {

    private final Logger logger = LogManager.getLogger("DBRAction");

    /**
     * get info
     *
     * @return JsonResult
     */
    @RestAction(value = "#", method = "GET")
    public JsonResult info() {
        // Answers the bare route with a 400 rather than data, carrying the URL pattern of the
        // single-value GET below as its message.
        return JsonResult.error(400, "url: /api/dbr/<instance>/<cube>/<element1>,<element2>,...,<elementN>");
    }

    /**
     * get cube annotations
     *
     * @param instance Instance name
     * @param cube     Cube name
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/comments", method = "GET")
    public JsonResult getCubeAnnotatations(@In final String instance, @In final String cube) {

        logger.debug("Getting annotations on instance: " + instance + " for cube: " + cube);

        // Only exactly empty segments are rejected; whitespace-only names still reach
        // getCubeAnnotations.
        if (instance.equals("") || cube.equals(""))
            throw new ApiException(JsonResult.error(400, "Instance[" + instance + "] and Cube[" + cube + "] cannot be empty."));
        try {
            // Gson serializes whatever structure getCubeAnnotations returns, and encoding as UTF-8
            // keeps non-ASCII names intact in the response bytes.
            String result = Helper.buildGson().toJson(getCubeAnnotations(instance, cube));
            return JsonResult.success(result.getBytes(StandardCharsets.UTF_8));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to retrieve annotations on instance[" + instance + "] for cube[" + cube + "][" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * get cell drills
     *
     * @param instance Instance name
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "${instance}/drills", method = "POST")
    public JsonResult getCellDrillNames(@In final String instance) {

        logger.debug("Getting drill names on instance: " + instance);

        if (instance.equals(""))
            throw new ApiException(JsonResult.error(400, "Instance[" + instance + "] cannot be empty."));
        CellDrillRequest cellDrillRequest;
        try {
            // The drill request body selects the cell; failing to read it surfaces as a 500
            // through the generic catch unless body(...) itself throws ApiException.
            cellDrillRequest = body(CellDrillRequest.class);

            String result = Helper.buildGson().toJson(getCellDrills(instance, cellDrillRequest));
            return JsonResult.success(result.getBytes(StandardCharsets.UTF_8));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to retrieve cell drills on instance[" + instance + "][" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * get cell drill transactions
     *
     * @param instance Instance name
     * @param name     drill name
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "${instance}/drills/${name}/transactions", method = "POST")
    public JsonResult getCellDrillTransactions(@In final String instance, @In final String name) {

        logger.debug("Getting drill transactions on instance: " + instance);

        // The name segment is only checked for emptiness; getCellTransactions receives the
        // instance and the parsed body, not the name.
        if (instance.equals("") || name.equals(""))
            throw new ApiException(JsonResult.error(400, "Instance[" + instance + "] and name [" + name + "] cannot be empty."));
        CellDrillContentRequest cellDrillContentRequest;
        try {
            cellDrillContentRequest = body(CellDrillContentRequest.class);
            // The result of getCellTransactions goes straight to JsonResult.success without a Gson
            // pass, so that method produces the response payload itself.
            return JsonResult.success(getCellTransactions(instance, cellDrillContentRequest));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to retrieve cell drill transactions on instance[" + instance + "][" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * get cell annotations
     *
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "comments", method = "POST")
    public JsonResult getCellAnnotatations() {
        AnnotationRequest annotationRequest;
        try {
            // No path parameters here: which cells to read comes entirely from the
            // AnnotationRequest body, so there is no emptiness check.
            annotationRequest = body(AnnotationRequest.class);
            String result = Helper.buildGson().toJson(getCellAnnotations(annotationRequest));
            return JsonResult.success(result.getBytes(StandardCharsets.UTF_8));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to get annotations [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * save annotation comment
     *
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "comments/save", method = "POST")
    public JsonResult saveComment() {
        AnnotationSaveRequest annotationSaveRequest;
        try {
            annotationSaveRequest = body(AnnotationSaveRequest.class);

            logger.debug("saving comment " + annotationSaveRequest);
            // As with drill transactions, the return value of saveCubeAnnotation is sent without
            // Gson serialization.
            return JsonResult.success(saveCubeAnnotation(annotationSaveRequest));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to save comment [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * get data based on url parameters
     *
     * @param instance Instance name
     * @param cube     Name of cube to query
     * @param elements list of dimension elements
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "${instance}/${cube}/${elements}", method = "GET")
    public JsonResult get(@In final String instance, @In final String cube, @In String elements) {

        logger.debug("getting cube value from instance: " +
                instance + ", cube: " + cube + ", elements: " + elements);

        DbrResponse dbrResponse;
        try {
            // The placeholder id "999" must equal the id given to the DbrRequest below, because
            // the response for this call is later fetched from the map by that id.
            dbrResponse = new DbrResponse("999");
            // 404 is only a starting value: the empty-parameter branch overwrites it with 400, and
            // a non-null map from the other branch replaces the whole object.
            dbrResponse.setStatusCode(404);
            Map<String, DbrResponse> responseMap = null;
            // With any empty segment the map stays null, so the 400 response built here is still
            // returned through JsonResult.success, with 400 carried in the response object's
            // status code.
            if (instance.equals("") || cube.equals("") || elements.equals("")) {

                dbrResponse.setErrorMessage(MessageBundle.getMessage(request.getServletContext(), "DBRREQUIREDPARAMETERERROR"));
                dbrResponse.setStatusCode(400);
            } else {
                // Builds a one-element batch so a single cell read reuses the prepare-then-batch
                // path of POST /batch; for example elements "A,B" on cube "Sales" becomes one
                // DbrRequest with id "999".
                DbrRequest dbrRequest = new DbrRequest();
                dbrRequest.setCube(cube);
                dbrRequest.setElements(elements);
                dbrRequest.setInstance(instance);
                dbrRequest.setId("999");

                List<DbrRequest> dbrRequestList = new ArrayList<>();
                dbrRequestList.add(dbrRequest);
                responseMap = this.prepareDbrResponses(dbrRequestList);
                this.batchRequestAndUpdateResponse(dbrRequestList, responseMap);
            }
            if (responseMap != null)
                dbrResponse = responseMap.get(dbrResponse.getId());
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to process DBR Requests [" + e.getLocalizedMessage() + "]", e);
            // Unlike most handlers, the 500 message is prefixed with a localized text from
            // MessageBundle.
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "DBRPROCESSINGERROR") + e.getLocalizedMessage()));
        }

        String response = Helper.buildGson().toJson(dbrResponse);
        return JsonResult.success(response.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * get list of picklist values
     *
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "picklist-values", method = "POST")
    public JsonResult postPicklistValues() {
        String[] responses;
        // This local DbrRequest shadows the inherited servlet request field that other handlers
        // use for MessageBundle lookups.
        DbrRequest request;
        try {
            request = body(DbrRequest.class);
            // getPicklistValues returns a plain string array, which Gson writes as a JSON array of
            // strings.
            responses = this.getPicklistValues(request);
            String response = Helper.buildGson().toJson(responses);
            return JsonResult.success(response.getBytes(StandardCharsets.UTF_8));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to process request for picklist values [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * Parses a DbrRequest body, then overwrites its instance with the path segment so the URL
     * decides which instance is traced even if the body names another; the result of
     * getCellCalculations is returned as Gson JSON.
     */
    @SneakyThrows
    @RestAction(value = "${instance}/trace-calculations", method = "POST")
    public JsonResult traceCalculations(@In final String instance) {
        DbrRequest dbrRequest;
        try {
            dbrRequest = body(DbrRequest.class);
            dbrRequest.setInstance(instance);

            String result = Helper.buildGson().toJson(getCellCalculations(dbrRequest));
            return JsonResult.success(result.getBytes(StandardCharsets.UTF_8));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to process trace calculation request [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * Same flow as traceCalculations, with the path instance overriding the body's, but reporting
     * getCellTraceFeeders for the cell.
     */
    @SneakyThrows
    @RestAction(value = "${instance}/trace-feeders", method = "POST")
    public JsonResult traceFeeders(@In final String instance) {

        DbrRequest dbrRequest;
        try {
            dbrRequest = body(DbrRequest.class);
            dbrRequest.setInstance(instance);
            String result = Helper.buildGson().toJson(getCellTraceFeeders(dbrRequest));
            return JsonResult.success(result.getBytes(StandardCharsets.UTF_8));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to process trace feeders request [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * Same flow again, returning the result of getCellCheckFeeders for the body's cell on the
     * path's instance.
     */
    @SneakyThrows
    @RestAction(value = "${instance}/check-feeders", method = "POST")
    public JsonResult checkFeeders(@In final String instance) {

        DbrRequest dbrRequest;
        try {
            dbrRequest = body(DbrRequest.class);
            dbrRequest.setInstance(instance);
            String result = Helper.buildGson().toJson(getCellCheckFeeders(dbrRequest));
            return JsonResult.success(result.getBytes(StandardCharsets.UTF_8));

        } catch (ApiException ex) {
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to process check feeders request [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * Process a list of DBR Requests
     *
     * @return JsonResult
     */
    @SneakyThrows
    @RestAction(value = "batch", method = "POST")
    public JsonResult post() {
        Map<String, DbrResponse> responses;
        try {
            List<DbrRequest> dbrRequestList = new ArrayList<>();
            try {
                // DbrRequestListType supplies the generic List<DbrRequest> type so the body is
                // parsed as a list; this inner try maps parse, validation and batching failures to
                // 400, while the outer one handles later failures as 500.
                List<DbrRequest> tmpDbrRequestList=body(new DbrRequestListType().getType());

                // prepare responses
                responses = this.prepareDbrResponses(tmpDbrRequestList);


                // validate the parameters
                for (DbrRequest dbrRequest : tmpDbrRequestList) {
                    // Each request is validated in its own try, so one bad request is marked and
                    // skipped while the loop continues with the rest.
                    try {
                        String[] elements = dbrRequest.getElementArray();
                        for (String element : elements) {
                            // StringUtils.isEmpty treats both null and "" as empty; for example an
                            // element array ["A", ""] fails with the localized message followed by
                            // "[A, ]".
                            if (StringUtils.isEmpty(element)) {
                                throw new Exception(MessageBundle.getMessage(request.getServletContext(), "DBRBATCHELEMENTEMPTYERROR") + Arrays.toString(elements));
                            }
                        }
                        // Only requests whose elements are all non-empty join the list sent to the
                        // batch call.
                        dbrRequestList.add(dbrRequest);
                    } catch (Exception e) {
                        // Scans all prepared responses and marks every one whose id equals the
                        // rejected request's id with 400 and the validation message.
                        for (DbrResponse dbrResponse : responses.values()) {
                            if (dbrRequest.getId().equals(dbrResponse.getId())) {
                                dbrResponse.setStatusCode(400);
                                dbrResponse.setErrorMessage(e.getMessage());
                            }
                        }
                    }

                }
                // proceed to batching others
                if (dbrRequestList.size() > 0) {
                    logger.debug("batched dbr request length: " + dbrRequestList.size());
                    this.batchRequestAndUpdateResponse(dbrRequestList, responses);
                }
            } catch (ApiException ex) {
                logger.debug("DBR Request Processing API EXCEPTION");
                throw ex;
            } catch (Exception e) {
                logger.error("Unable to connect to TM1 for batch DBR Requests processing [" + e.getLocalizedMessage() + "]", e);
                // Any non-API failure while parsing, preparing or batching is reported as 400 with
                // a localized connection error prefix, not 500.
                throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "DBRBATCHCONNECTIONERROR") + e.getLocalizedMessage()));
            }
            if (responses != null) {
                // One response with status 401 turns the whole reply into an HTTP 401 error that
                // still carries the full response map as JSON, even if other entries succeeded.
                boolean isSecurityError = false;
                for (String key : responses.keySet()) {
                    if (responses.get(key).getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED) {
                        isSecurityError = true;
                        break;
                    }
                }
                if (isSecurityError) {
                    String secResponse = Helper.buildGson().toJson(responses);
                    return JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED, secResponse.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (ApiException ex) {
            logger.debug("DBR Response Processing API EXCEPTION");
            throw ex;
        } catch (Exception e) {
            logger.error("Unable to process batch of DBR Requests [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "DBRBATCHPROCESSINGERROR") + e.getLocalizedMessage()));
        }
        logger.debug("returning responses: " + responses);
        // Otherwise the full map is returned as success, including any per-request 400 entries
        // from validation.
        String response = Helper.buildGson().toJson(responses);
        return JsonResult.success(response.getBytes(StandardCharsets.UTF_8));
    }
}
