/*
 * Reads cell values from a cube server by turning batches of cell requests into MDX queries, and
 * writes each returned cell into a response object stored under its request id. Requests are
 * grouped by instance, sandbox, value-only versus full, and cube, then split by shared elements
 * and by hierarchy; if the number of cells returned differs from the number of rows sent, the
 * cube's requests are resent one per query. Other methods write cell values, read picklists,
 * drillthrough scripts and transactions, trace calculations and feeders, read and save
 * annotations, and save element attributes, each by building an OData path or MDX string for the
 * inherited executePost or executeGet. prepareDbrResponses must run before
 * batchRequestAndUpdateResponse, because results are written only into responses already in the
 * map. Most other methods turn a failed server reply into an ApiException carrying a JSON error,
 * while the annotation readers return null instead.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.ApiUnbalanceException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.AnnotationOData;
import com.fenrano.rest.api.pojo.AnnotationRequest;
import com.fenrano.rest.api.pojo.AnnotationSaveRequest;
import com.fenrano.rest.api.pojo.CalculationComponent;
import com.fenrano.rest.api.pojo.Cell;
import com.fenrano.rest.api.pojo.CellAnnotationOData;
import com.fenrano.rest.api.pojo.CellDrillContentRequest;
import com.fenrano.rest.api.pojo.CellDrillDefinition;
import com.fenrano.rest.api.pojo.CellDrillRequest;
import com.fenrano.rest.api.pojo.CellDrillthroughOData;
import com.fenrano.rest.api.pojo.CellDrillthroughScriptsOData;
import com.fenrano.rest.api.pojo.CellDrillthroughTransactionOData;
import com.fenrano.rest.api.pojo.CellReference;
import com.fenrano.rest.api.pojo.CellUpdateOData;
import com.fenrano.rest.api.pojo.CheckFeederOData;
import com.fenrano.rest.api.pojo.Cube;
import com.fenrano.rest.api.pojo.CubeAnnotation;
import com.fenrano.rest.api.pojo.DbrRequest;
import com.fenrano.rest.api.pojo.DbrResponse;
import com.fenrano.rest.api.pojo.DbsCubeUpdateStatusResponse;
import com.fenrano.rest.api.pojo.DbsRequest;
import com.fenrano.rest.api.pojo.DbsResponse;
import com.fenrano.rest.api.pojo.Dimension;
import com.fenrano.rest.api.pojo.ElementMetadata;
import com.fenrano.rest.api.pojo.FedCellDescriptor;
import com.fenrano.rest.api.pojo.FeederTrace;
import com.fenrano.rest.api.pojo.MdxResponseOData;
import com.fenrano.rest.api.pojo.Member;
import com.fenrano.rest.api.pojo.QueryOData;
import com.fenrano.rest.api.pojo.TupleOData;
import com.fenrano.rest.api.pojo.ValueOData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DbrActionBase extends TokenActionBase {
    private final Logger logger = LogManager.getLogger("DBActionBase");

    protected final String DEFAULT_SINGLE_REQUEST_ID = "999";
    /**
     * Group keys written by splitRequestsByCellInfo for value-only and full requests; in
     * batchRequestAndUpdateResponse the simple key selects the single-cell endpoints and the other
     * key the multi-cell ones.
     */
    private final String CELL_RETURN_TYPE_SIMPLE = "simple";
    private final String CELL_RETURN_TYPE_NORMAL = "normal";
    /**
     * Attempts per hierarchy query in batchRequestAndUpdateResponse. Only a reply with status code
     * zero leads to another attempt; a success or any other failure sets the loop index to this
     * limit, so the loop ends after that pass.
     */
    private final int RETRY_REQUEST_LIMIT = 3;

    protected Map<String, DbrResponse> prepareDbrResponses(List<DbrRequest> dbrRequests) {
        return prepareDbrResponses(dbrRequests, null);
    }

    /**
     * Creates one empty DbrResponse per request, keyed by request id, which
     * batchRequestAndUpdateResponse later fills through findMatchingResponse. Requests that share
     * an id share one map entry, and the later request's response replaces the earlier one. A null
     * or empty list returns null rather than an empty map, so callers must check before passing
     * the result on. A non-empty instanceOverride is written into every request object, so the
     * later grouping by instance sees the override instead of each request's own instance.
     */
    protected Map<String, DbrResponse> prepareDbrResponses(List<DbrRequest> dbrRequests, String instanceOverride) {
        logger.debug("processing dbrRequests: " + dbrRequests);
        if(dbrRequests != null && dbrRequests.size() > 0) {
            Map<String, DbrResponse> dbrResponses = new HashMap<>();
            for(DbrRequest dbrRequest : dbrRequests) {
                DbrResponse dbrResponse = new DbrResponse(dbrRequest.getId());
                dbrResponses.put(dbrRequest.getId(), dbrResponse);

                // An empty override string counts as no override and leaves each request's
                // instance unchanged.
                if(instanceOverride != null && instanceOverride.length() > 0) {
                    dbrRequest.setInstance(instanceOverride);
                }
            }
            return dbrResponses;
        }
        else {
            logger.debug("NO DBR REQUESTS FOUND.");
        }
        return null;
    }

    /**
     * Fills the prepared responses by sending the requests as MDX in nested groups: instance, then
     * sandbox, then value-only versus full, then cube, then each query built by
     * splitRequestsByUniqueElement and split by splitQueryByHierarchy. A response is written only
     * when the request's id is a key of dbrResponses; requests without a prepared entry are still
     * sent, but their results are dropped. The grouping helpers remove invalid requests, so those
     * are never sent. A null or empty list does nothing. An exception from query building or from
     * reading a body ends the whole batch, and responses already filled for earlier groups keep
     * their values.
     */
    protected void batchRequestAndUpdateResponse(List<DbrRequest> dbrRequests, Map<String, DbrResponse> dbrResponses) throws IOException {
        if(dbrRequests != null && dbrRequests.size() > 0) {
            Response response = null;
            // Reused for every attempt and emptied at the start of each one, so no endpoint text
            // carries over between queries.
            StringBuilder uri = new StringBuilder();
            Map<String, List<DbrRequest>> groupedByInstance = splitRequestsByInstance(dbrRequests);
            for (Map.Entry<String, List<DbrRequest>> instanceEntry : groupedByInstance.entrySet()) {
                // Read once per instance and copied onto every response filled from that instance.
                boolean isTraceCalculation = getInstanceCapabilities(instanceEntry.getKey()).isTraceCalculation();
                Map<String, List<DbrRequest>> groupedBySandbox = splitRequestsBySandbox(instanceEntry.getValue());
                for (Map.Entry<String, List<DbrRequest>> sandboxEntry : groupedBySandbox.entrySet()) {
                    Map<String, List<DbrRequest>> groupedByCellInfoReturnType = splitRequestsByCellInfo(sandboxEntry.getValue());
                    for(Map.Entry<String, List<DbrRequest>> cellInfoReturnTypeEntry : groupedByCellInfoReturnType.entrySet()) {
                        // Cube metadata is fetched here, once per distinct cube name in the group,
                        // and the resulting Cube keys the per-cube retry loop below.
                        Map<Cube, List<DbrRequest>> cubeRequestMap = splitRequestsByCube(cellInfoReturnTypeEntry.getValue());
                        for (Cube cube : cubeRequestMap.keySet()) {
                            // The do-while runs once in grouped mode. After an
                            // ApiUnbalanceException it switches to one request per query and, as
                            // counted in the finally block, repeats that individual pass while
                            // numberOfTries stays within MdxQueries.retryCount; with a retryCount
                            // of 3 the passes are grouped, individual, individual.
                            int numberOfTries = 1;
                            boolean splitIndividually = false;
                            do {
                                try {
                                    Map<String, List<DbrRequest>> newGroupedRequests;
                                    //after an unbalanced response, every request of the cube is sent on its own
                                    if (splitIndividually) {
                                        newGroupedRequests = splitCubeRequestsIndividually(cubeRequestMap.get(cube));
                                    }
                                    else {
                                        //put all valid requests of the cube into one group
                                        newGroupedRequests = regroupRequests(cubeRequestMap.get(cube));
                                    }
                                    // Each group is wrapped in a one-entry cube map so that
                                    // splitRequestsByUniqueElement, which works over a cube map,
                                    // can build its queries.
                                    Iterator<String> uniqueRequestGroups = newGroupedRequests.keySet().iterator();
                                    while (uniqueRequestGroups.hasNext()) {
                                        String uniqueRequestGroupKey = uniqueRequestGroups.next();
                                        Map<Cube, List<DbrRequest>> subGroup = new HashMap<>();
                                        List<DbrRequest> sGroupedRequests = newGroupedRequests.get(uniqueRequestGroupKey);
                                        subGroup.put(cube, sGroupedRequests);
                                        List<MdxQuery> queries = splitRequestsByUniqueElement(subGroup);
                                        for (MdxQuery query : queries) {
                                            // Each hierarchy query is sent on its own, and its
                                            // rows are matched to cells only by position within
                                            // that query.
                                            List<MdxQuery> hierarchyReducedQueries = splitQueryByHierarchy(query);
                                            for (MdxQuery hierarchyQuery : hierarchyReducedQueries) {
                                                for (int retryIndex = 1; retryIndex <= RETRY_REQUEST_LIMIT; retryIndex++) {
                                                    // The MDX is rebuilt on every attempt from the same
                                                    // hierarchy query.
                                                    QueryOData mdx = new QueryOData(hierarchyQuery.toMdx(request.getServletContext()));
                                                    response = null;
                                                    logger.debug("query: " + mdx);
                                                    // Clears the endpoint left by the previous attempt
                                                    // or query before the new one is appended.
                                                    uri.delete(0, uri.length());
                                                    //check first if we're going for simple or normal return type
                                                    if(cellInfoReturnTypeEntry.getKey().equals(CELL_RETURN_TYPE_SIMPLE)) {
                                                        //TM1 10.2.2 FP6 and later use the drillthrough query
                                                        if(isAtLeast1022FP6(instanceEntry.getKey())) {
                                                            uri.append(MdxQueries.mdxCellDrillthrough);
                                                        }
                                                        else {
                                                            //older versions use the formatted query
                                                            uri.append(MdxQueries.mdxCellFormatted);
                                                        }
                                                    } else {
                                                        // Full requests use the multi-cell endpoints, chosen
                                                        // by the same server version check as the simple
                                                        // branch.
                                                        if (isAtLeast1022FP6(instanceEntry.getKey())) {
                                                            uri.append(MdxQueries.mdxCellsDrillthrough);
                                                        } else {
                                                            uri.append(MdxQueries.mdxCellsBasic);
                                                        }
                                                    }
                                                    // The base placeholder stands for no sandbox. Any
                                                    // other key is trimmed, URL-encoded and appended as
                                                    // an extra parameter starting with '&', whereas
                                                    // updateCubeValues starts its sandbox parameter with
                                                    // '?'.
                                                    if (!sandboxEntry.getKey().equals(MdxQueries.basePlaceholder)) {
                                                        uri.append("&!sandbox=" + encodeURL(sandboxEntry.getKey().trim()));
                                                    }

                                                    // Posts the MDX as a QueryOData body to the chosen
                                                    // endpoint on the group's instance.
                                                    response = executePost(instanceEntry.getKey(), uri.toString(), mdx);
                                                    if (response.isSuccessful()) {
                                                        // Setting the index to the limit ends the retry loop
                                                        // after this pass, so a successful reply is never
                                                        // resent.
                                                        retryIndex = RETRY_REQUEST_LIMIT;
                                                        MdxResponseOData mdxResponse = Helper.fromJson(response.body().bytes(), MdxResponseOData.class);
                                                        // Row count and cell count are compared next. In
                                                        // grouped mode a mismatch throws
                                                        // ApiUnbalanceException, which the outer loop
                                                        // catches to resend one request per query. In
                                                        // individual mode a mismatch is accepted and handled
                                                        // by the empty-cells branch. For example, three rows
                                                        // but two cells in grouped mode means that no
                                                        // response of that query is written before the
                                                        // resend.
                                                        logger.debug("Compare -> " + hierarchyQuery.rowRequests.size() + " ? " + mdxResponse.getCells().length);
                                                        //check if there's req vs resp count unbalance
                                                        if (hierarchyQuery.rowRequests.size() != mdxResponse.getCells().length && !splitIndividually) {
                                                            //meant to throw the request and split individually then process again
                                                            throw new ApiUnbalanceException();
                                                        }
                                                        //Note the order of rows within a query should match the responses' order for identifying dbrResponses correctly
                                                        for (int responseCount = 0; responseCount < hierarchyQuery.rowRequests.size(); responseCount++) {
                                                            // Row i takes cell i, so the row order built by the
                                                            // splitting helpers must match the order in which
                                                            // the server returns cells; for rows [A, B, C], the
                                                            // cells at index 0, 1 and 2 go to A, B and C.
                                                            DbrRequest dbrRequest = hierarchyQuery.rowRequests.get(responseCount);
                                                            DbrResponse dbrResponse = findMatchingResponse(dbrRequest, dbrResponses);
                                                            // The odata id, status code and trace flag are set
                                                            // before the cell data, so a response carries them
                                                            // even when its cell turns out empty.
                                                            if (dbrRequest.isValid() && dbrResponse != null) {
                                                                dbrResponse.setOdataId(mdxResponse.getID());
                                                                dbrResponse.setStatusCode(response.code());
                                                                dbrResponse.setRuleTraceAvailable(isTraceCalculation);
                                                                // In grouped mode the counts were just checked to be
                                                                // equal, so the cell at responseCount exists. In
                                                                // individual mode each query holds one request, and
                                                                // a reply with no cells gets read-only defaults
                                                                // instead of failing on the array index.
                                                                if (!splitIndividually || ((mdxResponse.getCells() != null) && (mdxResponse.getCells().length > 0))) {
                                                                    populateDBRResponse(mdxResponse.getCells()[responseCount], dbrRequest, dbrResponse);
                                                                } else {
                                                                    populateWithEmptyDBRResponse(dbrRequest, dbrResponse);
                                                                }
                                                            }
                                                        }
                                                        //before we ready to send a new request, delete the done request
                                                        deleteCellsets(instanceEntry.getKey(), mdxResponse);
                                                    } else {
                                                        // On failure the body is logged as text, followed by
                                                        // the status code and the MDX, so the error can be
                                                        // matched to its query.
                                                        logger.error("Unable to execute MDX: " + response.body().string());
                                                        logger.error("Response status code: " + response.code());
                                                        logger.error(hierarchyQuery.toMdx(request.getServletContext()));
                                                        //Occurrence where the response status code from TM1 is zero
                                                        if (response.code() != 0) {
                                                            retryIndex = RETRY_REQUEST_LIMIT; //meant to exit from the for loop
                                                            // Every row of the failed query gets the status
                                                            // code. With a non-zero code the loop index was set
                                                            // to the limit just above, so the query is not
                                                            // retried.
                                                            Iterator<DbrRequest> iterator = hierarchyQuery.rowRequests.iterator();
                                                            while (iterator.hasNext()) {
                                                                DbrRequest dbrRequest = iterator.next();
                                                                logger.debug("looking for response of " + dbrRequest);
                                                                DbrResponse dbrResponse = findMatchingResponse(dbrRequest, dbrResponses);
                                                                if (dbrRequest.isValid() && dbrResponse != null) {
                                                                    logger.debug("Response match found: " + dbrResponse);
                                                                    //Set the request status code
                                                                    dbrResponse.setStatusCode(response.code());
                                                                    //Set the request message, only IF it is not unauthorized
                                                                    if (response.code() != 401) {
                                                                        String errMessage = "";
                                                                        // The message is the raw response body. If reading
                                                                        // it fails, the failure is logged and the response
                                                                        // keeps only its status code, so one unreadable body
                                                                        // does not stop the rest of the batch.
                                                                        try {
                                                                            errMessage = response.body().string();
                                                                            dbrResponse.setErrorMessage(errMessage);
                                                                        } catch (Exception ex) {
                                                                            logger.error("no error message found for dbr processing", ex);
                                                                        }
                                                                    }
                                                                    logger.debug("Response final: " + dbrResponse);
                                                                } else {
                                                                    logger.debug("Unable to match this request[" + dbrRequest + "] with a response[" + dbrResponse + "]");
                                                                }
                                                            }
                                                        } else {
                                                            //Response status code is zero
                                                            logger.error("Status Code returned is ZERO. Retrying after 1 second. Request count: (" + retryIndex + ")");

                                                            // A zero status leaves the rows' responses unchanged
                                                            // and waits one second before the next attempt.
                                                            // After RETRY_REQUEST_LIMIT zero replies in a row,
                                                            // three with the current value, the loop ends and
                                                            // those responses stay as prepared.
                                                            try {
                                                                Thread.sleep(1000);
                                                            } catch (InterruptedException ex) {
                                                                // An interrupted sleep is logged, and the next
                                                                // attempt starts at once.
                                                                logger.error("Unable to sleep thread...", ex);
                                                            }
                                                        }
                                                    }
                                                }   //process multiple mdx one by one ends here...
                                            }
                                        }   //per query
                                    }
                                } catch (ApiUnbalanceException ex) {
                                    // The flag is set before the finally block runs, so its
                                    // counter sees individual mode and the do-while resends this
                                    // cube's requests one per query.
                                    logger.debug("Unbalance. Re-sending invidually...");
                                    //set split to true
                                    splitIndividually = true;
                                } finally {
                                    /**
                                     This is for resending the request if response does not come on the first try..
                                     */
                                    if(splitIndividually) {
                                        // In individual mode every pass, whether or not it
                                        // succeeded, moves the counter one step toward
                                        // MdxQueries.retryCount.
                                        numberOfTries++;
                                    }
                                    else {
                                        // Grouped mode without an unbalance jumps past the limit,
                                        // so the do-while ends after one pass.
                                        numberOfTries = MdxQueries.retryCount + 1;
                                    }
                                }
                            } while(numberOfTries <= MdxQueries.retryCount); //loop for multiple tries in case server fails on the first try for whatever reason
                        }
                    }
                }
            }
        }
        logger.debug("returning dbr responses");
    }

    /**
     * Writes cell values with one update call per sandbox, instance and cube group, and returns
     * one status entry for each group sent. Sandboxes are processed in case-insensitive name
     * order; within a sandbox, groups keep the order in which their first request appeared. Each
     * request needs an instance and a cube, and its element count must match the cube's dimension
     * count. A validation error or the first failed update ends the call: groups already sent stay
     * written, and a failed update returns the status list so far as the error body.
     */
    @SneakyThrows
    protected DbsResponse updateCubeValues(DbsRequest[] dbsRequests) {
        try {
            DbsResponse response = new DbsResponse();
            Map<String, List<DbsRequest>> sandboxedRequest = splitDBSRequestsBySandbox(dbsRequests);

            for(String sandboxName : sandboxedRequest.keySet()) {
                // LinkedHashMap keeps the groups in the order their first request appears, which
                // is also the order the updates are sent in.
                Map<String, List<DbsRequest>> instances = new LinkedHashMap<>();
                //group request
                for (DbsRequest dbsRequest : sandboxedRequest.get(sandboxName)) {
                    // Validation happens while grouping, so a missing instance anywhere in a
                    // sandbox stops the call before that sandbox sends anything, though earlier
                    // sandboxes may already be written.
                    if (StringUtils.isEmpty(dbsRequest.getInstance())) {
                        throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
                                MessageBundle.getMessage(request.getServletContext(), "INSTANCENOTPROVIDED")));
                    }

                    // A missing cube also ends the call with a bad-request error.
                    if (StringUtils.isEmpty(dbsRequest.getCube())) {
                        throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
                                MessageBundle.getMessage(request.getServletContext(), "INSTANCENOTPROVIDED")));
                    }

                    // The instance is lowercased and the cube is passed through
                    // caseAndSpaceInsensitive, so requests naming the same instance in different
                    // case share a group; for example, "Prod" and "PROD" both start the key with
                    // "prod-".
                    String key = dbsRequest.getInstance().toLowerCase() + "-" + caseAndSpaceInsensitive(dbsRequest.getCube());

                    if (!instances.containsKey(key)) {
                        instances.put(key, new ArrayList<>());
                    }

                    instances.get(key).add(dbsRequest);
                }

                //process request
                for (List<DbsRequest> request : instances.values()) {
                    // The instance and cube spelling of the group's first request are used for the
                    // metadata lookup and the update path of the whole group.
                    String instance = request.get(0).getInstance();
                    String cubeName = request.get(0).getCube();

                    Cube cube = getCubeWithDimensions(instance, cubeName);

                    List<CellUpdateOData> cellUpdates = new ArrayList<>();

                    for (DbsRequest req : request) {
                        CellUpdateOData cellUpdate = new CellUpdateOData();
                        String value = req.getValue();

                        // Pipes in the value become slashes, so "a|b" is written as "a/b"; a null
                        // value is passed on as null.
                        if(value != null && value.indexOf("|") != -1) {
                            value = value.replace("|", "/");
                        }

                        String[] elementArray = req.getElementArray();

                        // In each element name, "<|" is replaced by a backslash and "|>" by a
                        // slash, so "A<|B|>C" becomes "A\B/C". The replacement is written into the
                        // array returned by getElementArray.
                        for(int data = 0; data < elementArray.length; data++) {
                            elementArray[data] = elementArray[data].replace("<|", "\\").replace("|>", "/");
                        }

                        // The check runs per request after the replacements, so a single mismatch
                        // ends the call before this group's update is sent.
                        if(cube.getDimensions().size() != elementArray.length) {
                            throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
                                    MessageBundle.getMessage(this.request.getServletContext(),
                                            "DBRCUBEDIMENSIONDOESNOTMATCHERROR")));
                        }

                        // Element j is bound to dimension j. extractDimensionAndHierarchy supplies
                        // the dimension, hierarchy and element name for the tuple path, and each
                        // part is escaped with escapeJson.
                        for (int j = 0; j < elementArray.length; j++) {
                            String elementName = elementArray[j];
                            ElementMetadata elementMetadata = extractDimensionAndHierarchy(cube.getDimensions().get(j).getName(), elementName);
                            cellUpdate.addTuple("Dimensions('" + escapeJson(elementMetadata.getDimension()) +
                                    "')/Hierarchies('" + escapeJson(elementMetadata.getHierarchy()) +
                                    "')/Elements('" + escapeJson(elementMetadata.getElementName()) + "')");
                        }
                        cellUpdate.setValue(value);
                        cellUpdates.add(cellUpdate);
                    }

                    // All cell updates of the group are sent in one POST to the cube's tm1.Update
                    // action.
                    String path = "/Cubes('" + cubeName + "')/tm1.Update";

                    // A named sandbox is added as the first query parameter, trimmed and
                    // URL-encoded; with the base placeholder the update is sent without one.
                    if(!sandboxName.equals(MdxQueries.basePlaceholder)) {
                        path += "?!sandbox=" + encodeURL(sandboxName.trim());
                    }

                    Response cubeResponse = executePost(instance, path, cellUpdates);

                    // Each group gets one status entry with its HTTP code, plus the trimmed
                    // sandbox name when a sandbox was used.
                    DbsCubeUpdateStatusResponse statusResponse = new DbsCubeUpdateStatusResponse(instance, cubeName, cubeResponse.code());

                    if(!sandboxName.equals(MdxQueries.basePlaceholder)) {
                        statusResponse.setSandbox(sandboxName.trim());
                    }

                    // A failed update adds its status entry, with the server's body as the
                    // message, and then throws a bad-request ApiException whose body is the whole
                    // DbsResponse so far as JSON; groups after it are never sent.
                    if (!cubeResponse.isSuccessful()) {
                        statusResponse.setMessage(cubeResponse.body().string());
                        response.getCubeUpdateStatus().add(statusResponse);
                        throw new ApiException(HttpServletResponse.SC_BAD_REQUEST,
                                Helper.buildGson().toJson(response).getBytes(StandardCharsets.UTF_8));
                    } else {
                        response.getCubeUpdateStatus().add(statusResponse);
                    }
                }
            }

            return response;
        } catch (ApiException e) {
            throw e;
        }
        catch (Exception e) {
            // Any other failure is logged and reported as a bad request whose message joins the
            // DBRCUBEUPDATEERROR text with the exception's message.
            logger.error("Unable to updated cube value [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
                    MessageBundle.getMessage(request.getServletContext(), "DBRCUBEUPDATEERROR") + e.getLocalizedMessage()));
        }
    }

    /**
     * Fetches the picklist of one cell by running the batch-read query building on a one-request
     * list and posting the first query to the picklist endpoint. An invalid request is dropped by
     * splitRequestsByCube, so no query is built and the call ends in a bad-request error with an
     * empty message. On success the picklist of the first returned cell is returned; a failed post
     * throws with the server's body.
     */
    @SneakyThrows
    protected String[] getPicklistValues(DbrRequest dbrRequest) {
        logger.debug("retrieving picklist values for dbrRequest: " + dbrRequest);
        List<DbrRequest> dbrRequests = new ArrayList<>();
        dbrRequests.add(dbrRequest);
        List<MdxQuery> queries = splitRequestsByUniqueElement(splitRequestsByCube(dbrRequests));

        if(queries != null && queries.size() > 0) {
            QueryOData queryOData = new QueryOData(queries.get(0).toMdx(request.getServletContext()));
            Response response = executePost(dbrRequest.getInstance(), MdxQueries.mdxCellsPicklist, queryOData);

            if(response.isSuccessful()) {
                MdxResponseOData mdxResponse = Helper.fromJson(response.body().bytes(), MdxResponseOData.class);
                return mdxResponse.getCells()[0].getPicklistValues();
            }
            else {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, response.body().bytes()));
            }
        }
        else {
            throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, ""));
        }
    }

    /**
     * Lists the drillthrough scripts of one cell: getCellReference creates a one-cell cellset, and
     * the scripts are read from that cellset's first cell. Each definition keeps the server's type
     * as rawType, and its type drops the prefix held in MdxQueries when that prefix is present; a
     * null raw type leaves the type null. Any non-success reply throws a bad-request error
     * carrying the server's body.
     */
    @SneakyThrows
    protected List<CellDrillDefinition> getCellDrills(String instance, CellDrillRequest cellDrillRequest) {
        logger.debug("retrieving drills for cellDrillRequest: " + cellDrillRequest);
        CellReference cellReference = getCellReference(instance, cellDrillRequest.getCube(), cellDrillRequest.getElementArray());
        Response response = executeGet(instance, "/Cellsets('" + cellReference.getOdataId() + "')/Cells(0)/DrillthroughScripts");
        if(response.isSuccessful()){
            List<CellDrillDefinition> drillDefinitions = new ArrayList<>();
            CellDrillthroughScriptsOData drillthroughScriptsOData = Helper.fromJson(response.body().bytes(), CellDrillthroughScriptsOData.class);
            for(CellDrillthroughOData drillthroughData : drillthroughScriptsOData.getValue()) {
                CellDrillDefinition definition = new CellDrillDefinition();
                definition.setName(drillthroughData.getName());
                definition.setRawType(drillthroughData.getOdataType());
                definition.setType(drillthroughData.getOdataType());
                if(definition.getRawType() != null && definition.getRawType().indexOf(MdxQueries.ibmTm1ApiPrefix) != -1) {
                    definition.setType(definition.getRawType().replace(MdxQueries.ibmTm1ApiPrefix, ""));
                }
                drillDefinitions.add(definition);
            }
            return drillDefinitions;
        }
        else {
            throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, response.body().bytes()));
        }
    }

    /**
     * Asks the server to trace how one cell is calculated and returns the nested component tree.
     * The tuple is built with extractDimensionAndHierarchies, so one element may add several
     * hierarchy entries. The URL expands Tuple and Cube at every nesting level up to depth. A 401
     * reply becomes an unauthorized error and any other failure a bad request, both carrying the
     * server's body.
     */
    @SneakyThrows
    protected CalculationComponent getCellCalculations(DbrRequest dbrRequest) throws ApiException {

        TupleOData tuple = new TupleOData();

        Cube cube = getCubeWithDimensions(dbrRequest.getInstance(), dbrRequest.getCube());

        int index = 0;
        // Elements are matched to the cube's dimensions by position.
        for (String anElement : dbrRequest.getElementArray()) {
            List<ElementMetadata> elementMetadataList = extractDimensionAndHierarchies(cube.getDimensions().get(index).getName(), anElement);

            for(ElementMetadata elementMetadata : elementMetadataList) {
                tuple.add("Dimensions('" + elementMetadata.getDimension() +
                        "')/Hierarchies('" + elementMetadata.getHierarchy() +
                        "')/Elements('" + elementMetadata.getElementName() + "')");
            }

            index++;
        }

        String expands = "Tuple($select=Name,UniqueName)";
        String expand = "Cube($select=Name)";

        StringBuilder url = new StringBuilder("/Cubes('" + dbrRequest.getCube() + "')/tm1.TraceCellCalculation?");
        url.append("$expand=");

        // depth is the number of Components levels that get Tuple and Cube expansions. A positive
        // trace level replaces the default of 20; a zero, negative or null level keeps the
        // default.
        int depth = 20;
        int traceCalculationLevel = -1;

        if(dbrRequest.getTraceCalculationLevel() != null && dbrRequest.getTraceCalculationLevel() > 0) {
            traceCalculationLevel = dbrRequest.getTraceCalculationLevel();
        }

        if(traceCalculationLevel > 0) {
            depth = traceCalculationLevel;
        }

        // Builds the Tuple expansions: pass 0 writes Tuple($select=Name,UniqueName), pass 1 writes
        // ,Components/Tuple(...), pass 2 writes ,Components/Components/Tuple(...), and so on, up
        // to depth minus one levels of nesting.
        for(int data = 0; data < depth; data++) {

            for(int item = 0; item < data; item++) {
                url.append(item == 0 ? "," : "/");
                url.append("Components");
            }

            url.append((data == 0 ? expands : "/" + expands));
        }

        // Uses the same nesting for Cube($select=Name), except that pass 0 also needs a leading
        // comma because the Tuple list is already in place.
        for(int data = 0; data < depth; data++) {

            for(int item = 0; item < data; item++) {
                url.append(item == 0 ? "," : "/");
                url.append("Components");
            }

            url.append((data == 0 ? "," + expand : "/" + expand));
        }

        // Without a positive trace level no $select is sent. With level L, it selects Type, Value
        // and Statements at nesting 0 to L-1, and only Value one level deeper; for L = 2 the
        // result is
        // Type,Value,Statements,Components/Type,Components/Value,Components/Statements,Components/Components/Value.
        if(traceCalculationLevel > 0) {
            String nestedAttribute = "";
            String select = "";
            String[] simpleSelect = "Type,Value,Statements".split(",");
            url.append("&$select=");

            for(int item = 0; item < traceCalculationLevel; item++) {
                if(item == 0) {
                    url.append("Type,Value,Statements");
                }
                else {
                    select = "";
                    nestedAttribute = "";
                    for(int data = 0; data < item; data++) {
                        nestedAttribute += "Components/";
                    }

                    for(int data = 0; data < simpleSelect.length; data++) {
                        select += (data == 0 ? "" : ",") + nestedAttribute + simpleSelect[data];
                    }

                    url.append((item == 0 ? "" : ",") + select);
                }
            }

            // nestedAttribute still holds the prefix of the last level, which is empty when L is
            // 1, so this adds Value one level below it.
            nestedAttribute += "Components/Value";

            url.append("," + nestedAttribute);



        }

        // The tuple is sent as the POST body to the cube's trace action.
        Response response = executePost(dbrRequest.getInstance(), url.toString(), tuple);

        if(response.isSuccessful()) {
            return Helper.fromJson(response.body().bytes(), CalculationComponent.class);
        }
        else {
            if(response.code() == 401) {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED, response.body().bytes()));
            }
            else {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, response.body().bytes()));
            }
        }
    }

    /**
     * Runs the server's feeder check for one cell and returns the fed-cell descriptors from the
     * reply's value list. The tuple uses one hierarchy per element, bound to dimensions by
     * position, and the reply expands only each tuple's names. Errors are mapped as in
     * getCellCalculations: a 401 stays unauthorized, and anything else becomes a bad request.
     */
    @SneakyThrows
    protected List<FedCellDescriptor> getCellCheckFeeders(DbrRequest dbrRequest) throws ApiException {

        TupleOData tuple = new TupleOData();

        Cube cube = getCubeWithDimensions(dbrRequest.getInstance(), dbrRequest.getCube());

        int index = 0;
        for (String anElement : dbrRequest.getElementArray()) {
            ElementMetadata elementMetadata = extractDimensionAndHierarchy(cube.getDimensions().get(index).getName(), anElement);
            tuple.add("Dimensions('" + elementMetadata.getDimension() +
                    "')/Hierarchies('" + elementMetadata.getHierarchy() +
                    "')/Elements('" + elementMetadata.getElementName() + "')");

            index++;
        }

        Response response = executePost(dbrRequest.getInstance(), "/Cubes('" + dbrRequest.getCube() + "')/tm1.CheckFeeders?$expand=Tuple($select=Name)", tuple);

        if(response.isSuccessful()) {
            return Helper.<CheckFeederOData>fromJson(response.body().bytes(), CheckFeederOData.class).getValue();
        }
        else {
            if(response.code() == 401) {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED, response.body().bytes()));
            }
            else {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, response.body().bytes()));
            }
        }
    }

    /**
     * Traces which cells one cell feeds and returns the parsed FeederTrace, with each fed cell's
     * tuple names expanded. The tuple building and the error mapping are the same as in
     * getCellCheckFeeders.
     */
    @SneakyThrows
    protected FeederTrace getCellTraceFeeders(DbrRequest dbrRequest) throws ApiException {

        TupleOData tuple = new TupleOData();

        Cube cube = getCubeWithDimensions(dbrRequest.getInstance(), dbrRequest.getCube());

        int index = 0;
        for (String anElement : dbrRequest.getElementArray()) {
            ElementMetadata elementMetadata = extractDimensionAndHierarchy(cube.getDimensions().get(index).getName(), anElement);
            tuple.add("Dimensions('" + elementMetadata.getDimension() +
                    "')/Hierarchies('" + elementMetadata.getHierarchy() +
                    "')/Elements('" + elementMetadata.getElementName() + "')");

            index++;
        }

        Response response = executePost(dbrRequest.getInstance(), "/Cubes('" + dbrRequest.getCube() + "')/tm1.TraceFeeders?$expand=FedCells/Tuple($select=Name)", tuple);

        if(response.isSuccessful()) {
            FeederTrace feederTrace = Helper.fromJson(response.body().bytes(), FeederTrace.class);
            return feederTrace;
        }
        else {
            if(response.code() == 401) {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED, response.body().bytes()));
            }
            else {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, response.body().bytes()));
            }
        }
    }

    /**
     * Executes one named drillthrough script on one cell and returns raw JSON bytes for the caller
     * to pass on. getCellReference supplies a cellset for the cell, and the script runs on that
     * cellset's first cell. The reply's odata context decides the next step: a cellset result is
     * fetched again with its axes and cells expanded, a drillthrough-row result is returned as
     * received, and any other kind is logged and rejected.
     */
    @SneakyThrows
    protected byte[] getCellTransactions(String instance, CellDrillContentRequest cellDrillContentRequest) {
        logger.debug("processing cellDrillContentRequest: " + cellDrillContentRequest);
        CellReference cellReference = getCellReference(instance, cellDrillContentRequest.getCube(), cellDrillContentRequest.getElementArray());

        //execute the requested drillthrough script on the referenced cell
        Response response = executePost(instance, "/Cellsets('" + cellReference.getOdataId() + "')/Cells(0)" +
                "/DrillthroughScripts('" + cellDrillContentRequest.getDrillName() + "')/tm1.Execute");

        if(response.isSuccessful()) {
            CellDrillthroughTransactionOData transactionOData = Helper.fromJson(response.body().bytes(), CellDrillthroughTransactionOData.class);

            // A second GET by the cellset id fetches its axes and cells, and the expansion string
            // depends on the server version check.
            if(transactionOData.getOdataContext().indexOf(MdxQueries.cellsetsPath) != -1) {
                Response fenraNoDrillResponse;

                if(isAtLeast1022FP6(instance)) {
                    //TM1 10.2.2 FP6 and later
                    fenraNoDrillResponse = executeGet(instance, "/Cellsets('" + transactionOData.getID() + "')?" + MdxQueries.mdxExpandAxesWithDrill);
                }
                else {
                    //TM1 versions before 10.2.2 FP6
                    fenraNoDrillResponse = executeGet(instance, "/Cellsets('" + transactionOData.getID() + "')?" + MdxQueries.mdxExpandAxesCells);
                }

                if (fenraNoDrillResponse.isSuccessful()) {
                    return fenraNoDrillResponse.body().bytes();
                } else {
                    throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "DBRDRILLCELLTRANSACTIONERROR"));
                }
            }
            //drillthrough rows are returned as they are
            else if(transactionOData.getOdataContext().indexOf(MdxQueries.drillthroughRow) != -1) {
                return response.body().bytes();
            }
            else {
               logger.error("Unsupported Drill Data: " + response.body().string());
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, response.body().bytes()));
            }

        }
        else {
            throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, response.body().bytes()));
        }
    }

    /**
     * Creates a one-cell cellset for the given elements and returns that cell together with the
     * cellset id, which getCellDrills and getCellTransactions use to address Cells(0). The element
     * count must equal the cube's dimension count. The first dimension's element goes on columns
     * and every other one into the WHERE slicer; for dimensions [Version, Region, Account] and
     * elements [Actual, North, Sales] the MDX is SELECT {[Version].[Actual]} ON COLUMNS FROM
     * [cube] WHERE ( [Region].[North],[Account].[Sales]). Any reply other than exactly one cell is
     * rejected.
     */
    @SneakyThrows
    private CellReference getCellReference(String instance, String cube, String[] elementArray) throws ApiException {
        Cube cubeWithDimensions = getCubeWithDimensions(instance, cube);

        if(elementArray.length != cubeWithDimensions.getDimensions().size()) {
            throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "DBRDRILLUNBALANCEELEMENTS"));
        }

        String mdx = "SELECT {[" + cubeWithDimensions.getDimensions().get(0).getName() + "].[" + elementArray[0] + "]} ON COLUMNS ";
        mdx += "FROM [" + cubeWithDimensions.getName() + "] ";
        mdx += "WHERE ( ";

        // Index 0 is already on columns, so members are written from index 1 on, with a comma
        // before each one from index 2.
        for(int item = 0; item < cubeWithDimensions.getDimensions().size(); item++) {
            if(item > 0) {
                if(item > 1) {
                    mdx+= ",";
                }
                mdx+= "[" + cubeWithDimensions.getDimensions().get(item).getName() + "].[" + elementArray[item] + "]";
            }
        }

        mdx += ")";

        QueryOData queryOData = new QueryOData(mdx);
        Response response = executePost(instance, MdxQueries.mdxCellValues, queryOData);

        if(response.isSuccessful()) {
            MdxResponseOData responseOData = Helper.fromJson(response.body().bytes(), MdxResponseOData.class);
            if(responseOData.getCells().length != 1) {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "DBRDRILLCELLUNKNOWN"));
            }
            CellReference cellReference = new CellReference();
            cellReference.setCell(responseOData.getCells()[0]);
            cellReference.setOdataId(responseOData.getID());
            return cellReference;
        }
        else {
            throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "DBRDRILLCELLNOTFOUND"));
        }
    }

    /**
     * Groups valid requests by cube name, ignoring case, and replaces each name with the cube's
     * metadata. Every cube is looked up on the instance of the list's first request, so callers
     * must pass a list from one instance; the name used for the lookup is the spelling of the
     * first request seen for that cube. Invalid requests are dropped, and a list with no valid
     * request returns an empty map without any lookup.
     */
    private Map<Cube, List<DbrRequest>> splitRequestsByCube(List<DbrRequest> dbrRequests) {
        Map<String, List<DbrRequest>> tempMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for(DbrRequest request : dbrRequests) {
            if(request.isValid()) {
                logger.debug("Valid request identified: " + request.getId());
                if(!tempMap.containsKey(request.getCube())) {
                    logger.debug("Grouping by cubes, adding our unique cube: " + request.getCube());
                    List<DbrRequest> cubeRequests = new ArrayList<>();
                    cubeRequests.add(request);
                    tempMap.put(request.getCube(), cubeRequests);
                }
                else {
                    tempMap.get(request.getCube()).add(request);
                }
            }
        }

        Map<Cube, List<DbrRequest>> returningMap = new HashMap<>();

        for(String key : tempMap.keySet()) {
            Cube cube = getCubeWithDimensions(dbrRequests.get(0).getInstance(), key);
            returningMap.put(cube, tempMap.get(key));
        }

        return returningMap;
    }

    /**
     * Groups valid requests by instance name, ignoring case, in alphabetical order of the first
     * spelling seen; "Prod" and "PROD" share the group keyed "Prod" when "Prod" comes first.
     * Invalid requests are dropped.
     */
    private Map<String, List<DbrRequest>> splitRequestsByInstance(List<DbrRequest> dbrRequests) {
        Map<String, List<DbrRequest>> tempMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for(DbrRequest request : dbrRequests) {
            if(request.isValid()) {
                logger.debug("valid request identified: " + request.getId());
                if(!tempMap.containsKey(request.getInstance())) {
                    logger.debug("Grouping by instance, adding our unique instance: " + request.getInstance());
                    List<DbrRequest> cubeRequests = new ArrayList<>();
                    cubeRequests.add(request);
                    tempMap.put(request.getInstance(), cubeRequests);
                }
                else {
                    tempMap.get(request.getInstance()).add(request);
                }
            }
        }

        return tempMap;
    }

    /**
     * Groups valid requests by sandbox. A null or empty sandbox goes under
     * MdxQueries.basePlaceholder, any other name is trimmed, and names are compared ignoring case,
     * so " Plan " and "plan" share one group. Invalid requests are dropped.
     */
    private Map<String, List<DbrRequest>> splitRequestsBySandbox(List<DbrRequest> dbrRequests) {
        Map<String, List<DbrRequest>> tempMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for(DbrRequest request : dbrRequests) {
            if(request.isValid()) {
                logger.debug("valid request identified: " + request.getId());
                if(StringUtils.isEmpty(request.getSandbox())) {
                    if(!tempMap.containsKey(MdxQueries.basePlaceholder)) {
                        logger.debug("Grouping by sandbox name, adding our unique sandbox: " + MdxQueries.basePlaceholder);
                        List<DbrRequest> cubeRequests = new ArrayList<>();
                        cubeRequests.add(request);
                        tempMap.put(MdxQueries.basePlaceholder, cubeRequests);
                    }
                    else {
                        tempMap.get(MdxQueries.basePlaceholder).add(request);
                    }
                }
                else {
                    if(!tempMap.containsKey(request.getSandbox().trim())) {
                        logger.debug("Grouping by sandbox name, adding our unique sandbox: " + request.getSandbox());
                        List<DbrRequest> cubeRequests = new ArrayList<>();
                        cubeRequests.add(request);
                        tempMap.put(request.getSandbox().trim(), cubeRequests);
                    } else {
                        tempMap.get(request.getSandbox().trim()).add(request);
                    }
                }
            }
        }

        return tempMap;
    }

    /**
     * Uses the same sandbox grouping for write requests, except that there is no validity filter,
     * so every request in the array is kept.
     */
    private Map<String, List<DbsRequest>> splitDBSRequestsBySandbox(DbsRequest[] dbsRequests) {
        Map<String, List<DbsRequest>> tempMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for(DbsRequest request : dbsRequests) {
            if(StringUtils.isEmpty(request.getSandbox())) {
                if(!tempMap.containsKey(MdxQueries.basePlaceholder)) {
                    logger.debug("Grouping by sandbox name, adding our unique sandbox: " + MdxQueries.basePlaceholder);
                    List<DbsRequest> cubeRequests = new ArrayList<>();
                    cubeRequests.add(request);
                    tempMap.put(MdxQueries.basePlaceholder, cubeRequests);
                }
                else {
                    tempMap.get(MdxQueries.basePlaceholder).add(request);
                }
            }
            else {
                if(!tempMap.containsKey(request.getSandbox().trim())) {
                    logger.debug("Grouping by sandbox name, adding our unique sandbox: " + request.getSandbox());
                    List<DbsRequest> cubeRequests = new ArrayList<>();
                    cubeRequests.add(request);
                    tempMap.put(request.getSandbox().trim(), cubeRequests);
                } else {
                    tempMap.get(request.getSandbox().trim()).add(request);
                }
            }
        }

        return tempMap;
    }

    /**
     * Splits valid requests into the value-only group and the full group, keyed by the two cell
     * return type constants; a group exists only when at least one request falls into it.
     */
    private Map<String, List<DbrRequest>> splitRequestsByCellInfo(List<DbrRequest> dbrRequests) {
        Map<String, List<DbrRequest>> tempMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for(DbrRequest request : dbrRequests) {
            if(request.isValid()) {
                logger.debug("valid request identified: " + request.getId());
                if(request.isValueOnly()) {
                    if(!tempMap.containsKey(CELL_RETURN_TYPE_SIMPLE)) {
                        List<DbrRequest> cubeRequests = new ArrayList<>();
                        cubeRequests.add(request);
                        tempMap.put(CELL_RETURN_TYPE_SIMPLE, cubeRequests);
                    }
                    else {
                        tempMap.get(CELL_RETURN_TYPE_SIMPLE).add(request);
                    }
                }
                else {
                    if(!tempMap.containsKey(CELL_RETURN_TYPE_NORMAL)) {
                        List<DbrRequest> cubeRequests = new ArrayList<>();
                        cubeRequests.add(request);
                        tempMap.put(CELL_RETURN_TYPE_NORMAL, cubeRequests);
                    }
                    else {
                        tempMap.get(CELL_RETURN_TYPE_NORMAL).add(request);
                    }
                }
            }
        }

        return tempMap;
    }

    /**
     * Puts each valid request in its own group, so each one is sent as a separate query. The keys
     * are random numbers turned into strings; their order in the sorted map sets the order in
     * which the groups are sent, which need not follow the list order.
     */
    private Map<String, List<DbrRequest>> splitCubeRequestsIndividually(List<DbrRequest> dbrRequests) {
        Map<String, List<DbrRequest>> tempMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for(DbrRequest request : dbrRequests) {
            if(request.isValid()) {
                logger.debug("valid request identified: " + request.getId());
                List<DbrRequest> cubeRequests = new ArrayList<>();
                cubeRequests.add(request);
                tempMap.put(String.valueOf(Math.random()), cubeRequests);
            }
        }

        return tempMap;
    }

    /**
     * Puts all valid requests into one group under MdxQueries.dbrNormalRequestsTag, in list order;
     * with no valid request the map is empty and nothing is sent for the cube.
     */
    private Map<String, List<DbrRequest>> regroupRequests(List<DbrRequest> dbrRequests) {
        Map<String, List<DbrRequest>> tempMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for(DbrRequest request : dbrRequests) {
            if(request.isValid()) {
                logger.debug("valid request identified: " + request.getId());
                if(!tempMap.containsKey(MdxQueries.dbrNormalRequestsTag)) {
                    tempMap.put(MdxQueries.dbrNormalRequestsTag, new ArrayList<>());
                }
                tempMap.get(MdxQueries.dbrNormalRequestsTag).add(request);
            }
        }

        return tempMap;
    }

    /**
     * Splits a query's rows by their hierarchies value, compared ignoring case, and keeps the row
     * order within each part. Each part becomes a new query with the same cube and column element.
     * The common element list is the same object as the source query's, not a copy, so all parts
     * share it.
     */
    private List<MdxQuery> splitQueryByHierarchy(MdxQuery query) {
        List<MdxQuery> queries = new ArrayList<>();
        Map<String, List<DbrRequest>> hierarchyRequestMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for(DbrRequest request : query.rowRequests) {
            if(!hierarchyRequestMap.containsKey(request.getHierarchies())) {
                hierarchyRequestMap.put(request.getHierarchies(), new ArrayList<>());
            }

            hierarchyRequestMap.get(request.getHierarchies()).add(request);
        }

        for(String key : hierarchyRequestMap.keySet()) {
            MdxQuery newQuery = new MdxQuery(query.getCube());
            newQuery.columnElement = query.columnElement;
            newQuery.commonElementsInRequests = query.commonElementsInRequests;
            newQuery.rowRequests.addAll(hierarchyRequestMap.get(key));
            queries.add(newQuery);
        }

        return queries;
    }

    /***
     * Builds the MDX queries for the grouped requests. The first dimension in which all requests share one element
     * becomes the column member, further shared elements are kept as common elements. If no dimension has a single
     * shared element, the requests are split into one query per distinct element of the chosen dimension.
     * @param groupedRequests requests grouped by cube
     * @return the queries to execute
     */
    @SneakyThrows
    private List<MdxQuery> splitRequestsByUniqueElement(Map<Cube, List<DbrRequest>> groupedRequests) {
        List<MdxQuery> queries = new ArrayList<>();

        //one cube mdx generation here. This is used as a base query, and further breakdown for mdx optimization will happen on the next iteration/method
        for (Cube cube : groupedRequests.keySet()) {
            // This query is used only when some dimension has a single shared element; otherwise
            // separate queries are built further down.
            MdxQuery query = new MdxQuery(cube);

            // One case-insensitive set per dimension collects the distinct elements requested for
            // that dimension.
            List<Set<String>> uniqueElementHolder = new ArrayList<>();

            for (int i = 0; i < cube.getDimensions().size(); i++) {
                uniqueElementHolder.add(new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
            }

            //group data .e.g age -> [Old, Young]
            for (DbrRequest request : groupedRequests.get(cube)) {
                String[] elements = request.getElementArray();

                // A request whose element count differs from the cube's dimension count ends the
                // whole call with a bad-request error naming its elements.
                if (elements.length != cube.getDimensions().size()) {
                    throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
                            MessageBundle.getMessage(this.request.getServletContext(), "DBRCUBEDIMENSIONDOESNOTMATCHERROR") + request.getElements()));
                } else {
                    for (int i = 0; i < cube.getDimensions().size(); i++) {
                        // The last dimension may become the column header below, so all of its
                        // elements are kept; for the others the first 100 are enough.
                        if(i == cube.getDimensions().size() - 1 || uniqueElementHolder.get(i).size() < 100) {
                            // The cap does not change the outcome: later steps only test whether a
                            // set holds exactly one element, which a capped set of two or more
                            // never does, and they iterate only the last set, which is never
                            // capped.
                            uniqueElementHolder.get(i).add(elements[i]);
                        }
                    }
                }
            }

            // Each dimension with exactly one distinct element becomes a shared member: the first
            // such dimension is the column, and the rest become common elements. For requests
            // [Actual, North, Sales] and [Actual, South, Sales], Version becomes the column,
            // Account a common element, and Region varies across the rows.
            for (int i = 0; i < cube.getDimensions().size(); i++) {
                Set<String> uniqueElements = uniqueElementHolder.get(i);
                if (uniqueElements.size() == 1) {
                    MdxItem item = new MdxItem(i, cube.getDimensions().get(i).getName(), uniqueElements.iterator().next());
                    if (query.columnElement == null) {
                        query.columnElement = item;
                    } else {
                        query.commonElementsInRequests.add(item);
                    }
                }
            }

            if (query.columnElement == null) {
                int indexOfDimensionColumnHeader = -1;
                MdxQuery tempQuery;

                //every dimension passes the size check, so the last dimension becomes the column header
                for(int dimensionIndex = 0; dimensionIndex < cube.getDimensions().size(); dimensionIndex++) {
                    Set<String> uniqueElements = uniqueElementHolder.get(dimensionIndex);
                    if (uniqueElements.size() < Integer.MAX_VALUE) {
                        indexOfDimensionColumnHeader = dimensionIndex;
                    }
                }

                //one query per distinct element of the column header dimension
                for(String gElement : uniqueElementHolder.get(indexOfDimensionColumnHeader)) {
                    // For last-dimension elements {Cost, Sales}, two queries are built, each with
                    // that element on columns and the requests naming it as rows, in their
                    // original order. equalsIgnoreCase matches the case-insensitive set, and these
                    // queries carry no common elements.
                    tempQuery = new MdxQuery(cube);
                    tempQuery.columnElement = new MdxItem(indexOfDimensionColumnHeader, cube.getDimensions().get(indexOfDimensionColumnHeader).getName(), gElement);

                    for(DbrRequest dbrRequest : groupedRequests.get(cube)) {
                        String[] elements = dbrRequest.getElementArray();
                        if(elements[indexOfDimensionColumnHeader].equalsIgnoreCase(gElement)) {
                            tempQuery.rowRequests.add(dbrRequest);
                        }
                    }
                    queries.add(tempQuery);
                }
            } else {
                logger.debug("query " + query);
                // All requests of the cube become rows in list order, which is the order later
                // used to pair rows with returned cells.
                for(DbrRequest dbrRequest : groupedRequests.get(cube)) {
                    query.rowRequests.add(dbrRequest);
                }
                queries.add(query);
            }
        }
        return queries;
    }

    /**
     * Reads all annotations of one cube. The random value sent as parameter a makes every request
     * URL different. A failed reply returns null instead of throwing, so callers must handle null
     * as well as a list.
     */
    @SneakyThrows
    protected List<CubeAnnotation> getCubeAnnotations(String instance, String cubeName) {
        logger.debug("getting cube annotations for instance[" + instance + "] on cube[" + cubeName +"]");
        Response response = executeGet(instance, "/Cubes('" + cubeName + "')/Annotations?a=" + Math.random());

        if(response.isSuccessful()) {
            AnnotationOData annotationOData = Helper.fromJson(response.body().bytes(), AnnotationOData.class);
            return annotationOData.getValue();
        }
        else {
            return null;
        }
    }

    /**
     * Reads the annotations of one cell from the cube's annotation cube, whose name comes from
     * getAnnotationCubeName. The MDX crossjoins one member per base-cube dimension, taken from the
     * request's elements by position, with the default member of each annotation-cube dimension
     * that the base cube lacks. The single returned cell holds a JSON string, which is parsed into
     * annotation records. Null is returned when the post fails, when the reply has other than one
     * cell, or when the array is empty.
     */
    @SneakyThrows
    protected List<CubeAnnotation> getCellAnnotations(AnnotationRequest annotationRequest) {
        logger.debug("getting cell annotations " + annotationRequest);
        List<String> dimensionNames = new ArrayList<>();
        List<CubeAnnotation> returningList = null;
        Cube baseCube = getCubeWithDimensions(annotationRequest.getInstance(), annotationRequest.getCube());
        String[] elementArray = annotationRequest.getElementsArray();

        Cube cube = getCubeWithDimensions(annotationRequest.getInstance(), getAnnotationCubeName(annotationRequest.getCube()));
        String mdx = "";

        int dimensionPointer = 0;
        for(Dimension dimension : baseCube.getDimensions()) {
            // Each term starts with '*', and the leading one is cut off below; for dimensions
            // [Version, Region] and elements [Actual, North] this gives
            // {[Version].[Actual]}*{[Region].[North]}.
            mdx += "*{[" + dimension.getName() + "].[" + elementArray[dimensionPointer] + "]}";

            dimensionNames.add(dimension.getName());
            dimensionPointer++;
        }

        mdx = mdx.substring(1);

        for(Dimension dimension : cube.getDimensions()) {
            // Dimension names are compared case-sensitively here, so only an exact name match
            // counts as already bound.
            if(!dimensionNames.contains(dimension.getName())) {
                mdx += "*{[" + dimension.getName() + "].DefaultMember}";
            }
        }

        mdx = "SELECT " + mdx;
        mdx += " ON COLUMNS";
        mdx += " FROM [" + getAnnotationCubeName(baseCube.getName()) + "]";


        QueryOData queryOData = new QueryOData(mdx);
        logger.debug("annotation request: " + queryOData);

        Response response = executePost(annotationRequest.getInstance(), MdxQueries.mdxCellValues, queryOData);

        if(response.isSuccessful()) {
            MdxResponseOData responseOData = Helper.fromJson(response.body().bytes(), MdxResponseOData.class);
            logger.debug("Annotations found: " + responseOData);
            if(responseOData.getCells() != null && responseOData.getCells().length == 1 ) {
                // The cell value must be a JSON string holding an array of annotation records.
                CellAnnotationOData[] cellAnnotationODataArray = Helper.fromJson(responseOData.getCells()[0].getValue().getAsString().getBytes(StandardCharsets.UTF_8), CellAnnotationOData[].class);
                if(cellAnnotationODataArray != null && cellAnnotationODataArray.length > 0) {
                    returningList = new ArrayList<>();
                    for (CellAnnotationOData cellAnnotationOData : cellAnnotationODataArray) {
                        CubeAnnotation annotation = new CubeAnnotation(cellAnnotationOData.getId(), cellAnnotationOData.getCreator(), cellAnnotationOData.getTimeCreated());
                        // Properties are optional; without them the annotation has only its id,
                        // creator and creation time.
                        if(cellAnnotationOData.getProperties() != null) {
                            annotation.setCommentLocation(cellAnnotationOData.getProperties().getCommentLocation());
                            annotation.setCommentType(cellAnnotationOData.getProperties().getCommentType());
                            annotation.setCommentValue(cellAnnotationOData.getProperties().getCommentValue());
                            annotation.setObjectName(cellAnnotationOData.getProperties().getObjectName());
                        }
                        returningList.add(annotation);
                    }
                    return returningList;
                }
            }
        }
        else {
            logger.error("Unable to retrieve annotations: " + response.body().string());
            logger.error("Response status code: " + response.code());
        }

        return returningList;
    }

    /**
     * Creates an annotation on one cell and returns the HTTP status code of the successful save.
     * The elements are first replaced by the member names the server reports. They are then bound
     * per dimension, using the dimension name as the hierarchy name, and joined with commas as the
     * comment location, such as "Actual,North". A 404 leads to posting the cube name to the
     * '}Cubes' application context values and saving once more. Any other failure, or a failure of
     * either follow-up call, throws an ApiException with the server's code and body.
     */
    @SneakyThrows
    protected int saveCubeAnnotation(AnnotationSaveRequest annotationSaveRequest) {
        logger.debug("annotationSaveRequest: " + annotationSaveRequest);
        //get cube metadata
        Cube cube = getCubeWithDimensions(annotationSaveRequest.getInstance(), annotationSaveRequest.getCube());
        // The array is sized by the request's element count, while the loop below fills one slot
        // per cube dimension, so the two counts must agree.
        String[] dimensionBinds = new String[annotationSaveRequest.getElementsArray().length];

        Map<String, Object> annotationODataPojo = new HashMap<>();

        String commentLocation = "";
        String location = "";

        //this handling assumes the elements entered during save are in order of dimension index
        String[] elements = getElementPrincipalNames(annotationSaveRequest.getInstance(), cube.getName(), cube.getDimensions(), annotationSaveRequest.getElementsArray());

        annotationODataPojo.put("ApplicationContext@odata.bind", new String[]{"ApplicationContextFacets('}Cubes')/Values('" + annotationSaveRequest.getCube() + "')"});

        int dimensionPointer = 0;
        for(Dimension dimension : cube.getDimensions()) {
            dimensionBinds[dimensionPointer] = "Dimensions('" + dimension.getName() + "')/Hierarchies('" + dimension.getName() + "')/Members('" + elements[dimensionPointer] + "')";
            // Each element gets a leading comma, which substring(1) removes afterwards.
            location += "," + elements[dimensionPointer];

            dimensionPointer++;
        }
        commentLocation = location.substring(1);

        annotationODataPojo.put("DimensionalContext@odata.bind", dimensionBinds);

        annotationODataPojo.put("commentLocation", commentLocation);
        annotationODataPojo.put("commentType", "ANNOTATION");
        annotationODataPojo.put("commentValue", annotationSaveRequest.getComment());
        annotationODataPojo.put("objectName", annotationSaveRequest.getCube());

        Response annotationSaveResponse = executePost(annotationSaveRequest.getInstance(), "/Annotations", annotationODataPojo);

        if(annotationSaveResponse.isSuccessful()) {
            return annotationSaveResponse.code();
        }
        else {
            logger.debug("Annotation cube not yet there. Re-requesting to TM1. Prior statusCode is " + annotationSaveResponse.code());
            // Only a 404 takes the follow-up path; other failures fall through to the throw at the
            // end.
            if(annotationSaveResponse.code() == 404) {
                ValueOData value = new ValueOData(annotationSaveRequest.getCube());
                Response valueRequest = executePost(annotationSaveRequest.getInstance(), "/ApplicationContextFacets('}Cubes')/Values", value);
                if (valueRequest.isSuccessful()) {
                    Response finalRequest = executePost(annotationSaveRequest.getInstance(), "/Annotations", annotationODataPojo);
                    if(finalRequest.isSuccessful()) {
                        return finalRequest.code();
                    }
                    else {
                        throw new ApiException(JsonResult.error(finalRequest.code(), finalRequest.body().string()));
                    }
                }
                else {
                    throw new ApiException(JsonResult.error(valueRequest.code(), valueRequest.body().string()));
                }
            }
        }

        throw new ApiException(JsonResult.error(annotationSaveResponse.code(), annotationSaveResponse.body().string()));
    }

    /**
     * Writes one element attribute value through the dimension's attribute cube, whose name is
     * "}ElementAttributes_" plus the trimmed dimension name. The value gets the same "<|" and "|>"
     * replacements as cell elements. Empty parameters return an error result instead of throwing,
     * while a failed update throws an ApiException; success returns the HTTP code wrapped in
     * JsonResult.success.
     */
    @SneakyThrows
    protected JsonResult saveElementAttribute(String instance, String dimension, String element, String attribute, String value) {
        logger.debug("saving attribute for instance: " + instance + ", dimension: " + dimension + ", element: " + element + ", attribute: " + attribute + ", value: " + value);
        if(!"".equals(instance) && !"".equals(dimension) && !"".equals(element) && !"".equals(attribute)) {
            String attributeDimension = new StringBuilder("}ElementAttributes_").append(dimension.trim()).toString();
            CellUpdateOData cellUpdateOData = new CellUpdateOData();
            cellUpdateOData.addTuple("Dimensions('" + dimension + "')/Hierarchies('" + dimension + "')/Elements('" + element + "')");
            cellUpdateOData.addTuple("Dimensions('" + attributeDimension + "')/Hierarchies('" + attributeDimension + "')/Elements('" + attribute + "')");
            cellUpdateOData.setValue(value.replace("<|", "\\").replace("|>", "/"));
            Response response = executePost(instance, "/Cubes('" + attributeDimension + "')/tm1.Update", cellUpdateOData);
            if(response.isSuccessful()) {
                return JsonResult.success(response.code());
            }
            else {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
                        MessageBundle.getMessage(request.getServletContext(), "DBRACUBEUPDATEERROR")));
            }
        }
        else {
            return JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, MessageBundle.getMessage(request.getServletContext(), "DBRAINCORRECTPARAMETERERROR"));
        }
    }

    /**
     * Runs a one-tuple crossjoin of the given elements, one per dimension in order, and returns
     * the names the server reports for the members in the first tuple of the first axis, in tuple
     * order. The array length follows the reply's member count, not the input's. A failed post
     * throws an ApiException with the server's code and body.
     */
    @SneakyThrows
    private String[] getElementPrincipalNames(String instance, String cubeName, List<Dimension> dimensions, String[] elements) {
        logger.debug("getting principal element names for: instance: " + instance + ", cube: " + cubeName + ", dimensions: " + dimensions + ", elements: " + elements);
        String mdx = "";
        int dimensionPointer = 0;
        for(Dimension dimension : dimensions) {
            mdx += "*{[" + dimension.getName() + "].[" + elements[dimensionPointer] + "]}";
            dimensionPointer++;
        }
        mdx = mdx.substring(1);
        mdx = "SELECT " + mdx + " ON COLUMNS FROM [" + cubeName + "]";
        QueryOData queryOData = new QueryOData(mdx);
        Response response = executePost(instance, MdxQueries.mdxAxesTuples, queryOData);
        if(response.isSuccessful()) {
            MdxResponseOData mdxResponse = Helper.fromJson(response.body().bytes(), MdxResponseOData.class);
            int index = 0;
            String[] returningElements = new String[mdxResponse.getAxes()[0].getTuples()[0].getMembers().size()];
            for(Member member : mdxResponse.getAxes()[0].getTuples()[0].getMembers()) {
                returningElements[index] = member.getName();
                index++;
            }
            return returningElements;
        }
        else {
            throw new ApiException(JsonResult.error(response.code(), response.body().string()));
        }
    }

    /**
     * Decides whether a cell can be edited. The cell starts read-only; if it is not rule-derived,
     * it becomes writable when it is not consolidated, or when it is consolidated and its value is
     * a non-null JSON string. A writable cell whose updateable value equals
     * MdxQueries.connectionFlags is then made read-only again. For example, a rule-derived cell
     * stays read-only, and a consolidated cell with a numeric value stays read-only while one with
     * a string value becomes writable. A null cell is left alone.
     */
    private void updateCellReadOnlyProperty(Cell cell) {
        logger.debug("BEFORE updating cell read only property: " + cell);
        if(cell != null) {
            cell.setReadOnly(true);

            if(!cell.isRuleDerived()) {
                if(!cell.isConsolidated()) {
                    cell.setReadOnly(false);
                }
                else if(cell.isConsolidated() && cell.getValue() != null && !cell.getValue().isJsonNull() && cell.getValue().getAsJsonPrimitive().isString()){
                    cell.setReadOnly(false);
                }
            }

            if(!cell.isReadOnly() && cell.getUpdateable().intValue() == MdxQueries.connectionFlags) {
                cell.setReadOnly(true);
            }
        }

        logger.debug("AFTER updating cell read only property: " + cell);
    }

    /**
     * Copies one returned cell into a response, replacing a null cell with a new Cell before any
     * field is read. Value-only requests get only the value and the annotation and drillthrough
     * flags; full requests also get the formatting, ordinal, status, picklist, read-only and
     * consolidation fields, so only full requests see the result of updateCellReadOnlyProperty. A
     * cell whose updateable value equals MdxQueries.defaultFlags marks the response's base value
     * as different in the sandbox.
     */
    private void populateDBRResponse(Cell cell, DbrRequest dbrRequest, DbrResponse dbrResponse) {
        if(cell == null) {
            cell = new Cell();
        }
        updateCellReadOnlyProperty(cell);
        dbrResponse.setValue(cell.getValue());
        dbrResponse.setAnnotated(cell.isAnnotated());
        dbrResponse.setHasDrillthrough(cell.isHasDrillthrough());
        if(!dbrRequest.isValueOnly()) {
            dbrResponse.setFormattedValue(cell.getFormattedValue());
            dbrResponse.setOrdinal(cell.getOrdinal());
            dbrResponse.setStatus(cell.getStatus());
            dbrResponse.setFormatString(cell.getFormatString());
            dbrResponse.setPicklistValues(cell.getPicklistValues());
            dbrResponse.setReadOnly(cell.isReadOnly());
            dbrResponse.setConsolidated(cell.isConsolidated());
            dbrResponse.setHasPicklist(cell.isHasPicklist());
        }
        //mark the base value as different in the sandbox when the updateable flag says so
        if (cell.getUpdateable().intValue() == MdxQueries.defaultFlags) {
            dbrResponse.setIsBaseValueDifferentInSandbox(true);
        }
        logger.debug("processed DBRResponse: " + dbrResponse);
    }

    /**
     * Fills a response for a query that returned no cells: no annotation, drillthrough or
     * picklist, an empty format string, read-only and not consolidated. Value, formatted value,
     * ordinal and status are not touched and keep what they held.
     */
    private void populateWithEmptyDBRResponse(DbrRequest dbrRequest, DbrResponse dbrResponse) {
        dbrResponse.setAnnotated(false);
        dbrResponse.setHasDrillthrough(false);
        dbrResponse.setFormatString("");
        dbrResponse.setReadOnly(true);
        dbrResponse.setConsolidated(false);
        dbrResponse.setHasPicklist(false);
        logger.debug("processed DBRResponse: " + dbrResponse);
    }

    /**
     * Looks up the prepared response by request id; a request whose id was never prepared gets
     * null, which callers treat as nothing to write.
     */
    private DbrResponse findMatchingResponse(DbrRequest dbrRequest, Map<String, DbrResponse> dbrResponses) {
        if(dbrResponses.containsKey(dbrRequest.getId())) {
            return dbrResponses.get(dbrRequest.getId());
        }
        return null;
    }
}
