/*
 * Reads and writes element attribute values under /api/dbra. A GET builds one DbrRequest against
 * the dimension's attribute cube, has the inherited prepareDbrResponses create a response map and
 * batchRequestAndUpdateResponse fill it, then returns the entry keyed by the request id. A POST to
 * the base path hands the body's fields to the inherited saveElementAttribute.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.DbrRequest;
import com.fenrano.rest.api.pojo.DbrResponse;
import com.fenrano.rest.api.pojo.ElementAttributeSaveRequest;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/dbra")
public class DBRAAction extends DbrActionBase
{
    private final Logger logger = LogManager.getLogger("DBRAAction");

    @RestAction(value = "#", method = "GET")
    public JsonResult info()
    {
        return JsonResult.error(400, "url: /api/dbra/<instance>/<dimension>/<element>/<attribute>");
    }
    
    @SneakyThrows
    @RestAction(value = "${instance}/${dimension}/${element}/${attribute}", method = "GET")
    public JsonResult dbraGet(@In String instance, @In String dimension, @In String element, @In String attribute)
    {
        logger.debug("getting attribute for instance: " + instance + ", dimension: " + dimension + ", element: " + element + ", attribute: " + attribute);
        try
        {
            // Only exact empty strings are rejected; values are not trimmed, so a single space
            // passes.
            if ("".equals(instance) || "".equals(dimension) || "".equals(element) || "".equals(attribute))
            {
                return JsonResult.error(400, MessageBundle.getMessage(this.request.getServletContext(),"DBRAINCORRECTPARAMETERERROR"));
            }

            // Example: dimension Region, element North and attribute Color give cube
            // }ElementAttributes_Region and elements North,Color.
            final String cube = "}ElementAttributes_" + dimension;
            final DbrRequest dbRequest = new DbrRequest();
            dbRequest.setCube(cube);
            dbRequest.setElements(element + "," + attribute);
            dbRequest.setInstance(instance);
            // The fixed id is the key the batch uses for this request's answer, so the lookup
            // below must use the same id.
            dbRequest.setId("999");

            final List<DbrRequest> requestList = new ArrayList<>();
            requestList.add(dbRequest);

            Map<String, DbrResponse> result = prepareDbrResponses(requestList, instance);

            try
            {
                batchRequestAndUpdateResponse(requestList, result);

                DbrResponse responseResult = result.get(requestList.get(0).getId());
                // The DbrResponse's own status code becomes the HTTP status.
                return JsonResult.success(responseResult.getStatusCode(), Helper.buildGson().toJson(result.get(requestList.get(0).getId())).getBytes(StandardCharsets.UTF_8));
            }
            catch (JsonSyntaxException | IOException ex)
            {
                logger.error("unable to retrieve DBRA value [" + ex.getLocalizedMessage() + "]", ex);
                throw new ApiException(JsonResult.error(400, ex.getLocalizedMessage()));
            }
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error("unable to get DBRA value [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    @SneakyThrows
    @RestAction(value = "#", method = "POST")
    public JsonResult saveAttribute()
    {
        try
        {
            final ElementAttributeSaveRequest dataRequest = body(ElementAttributeSaveRequest.class);
            return saveElementAttribute(dataRequest.getInstance(), dataRequest.getDimension(), dataRequest.getElement(),
                    dataRequest.getAttribute(), dataRequest.getValue());
        }
        catch (ApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error("unable to get DBRA value [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(JsonResult.error(500, ex.getLocalizedMessage()));
        }
    }


    /**
     * Remains only as a route answering with a 400 that points clients to POST on the base path.
     */
    @RestAction(value = "${instance}/${dimension}/${element}/${attribute}", method = "POST")
    public JsonResult dbraSave(@In String instance, @In String dimension, @In String element, @In String attribute)
    {
        return JsonResult.error(400, "Deprecated. POST to /api/dbra instead.");
    }
}
