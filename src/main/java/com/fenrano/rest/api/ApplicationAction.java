/*
 * Serves the application tree of a named instance under /api/applications. The list handler
 * fetches the folder contents with an OData query, decodes them into Application records through
 * processTypes, and returns them either as a raw array or as menu tree data built by parseToMenu.
 * The bare route only returns usage text.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.Application;
import com.fenrano.rest.api.pojo.ApplicationOData;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction(value = "/api/applications")
public class ApplicationAction extends ApplicationMenuBuilder {

    private final Logger logger = LogManager.getLogger("ApplicationAction");

    /**
     * The bare route answers 400 with a usage hint instead of data, since an instance name is
     * needed.
     */
    @RestAction(value = "#", method = "GET")
    public JsonResult info() {
        return JsonResult.error(400, "url: /api/applications/<instance>[?output=abntreedata]");
    }

    @RestAction(value = "${instance}", method = "GET")
    public JsonResult list(@In String instance) {


        logger.debug("getting tm1 application on instance " + instance);

        // Expands the application folder tree several levels deep
        final String query = "/Contents?$expand=tm1.Folder/Contents($expand=tm1.Folder/Contents($expand=tm1.Folder/Contents($expand=tm1.Folder/Contents)))";

        // The query returns the root Contents and nests tm1.Folder/Contents expansions four times,
        // so only items down to that depth come back with their contents filled in.
        Response response;

        try {

            String outputFormat = getQueryParameter("output");

            // When the upstream call fails, its own status code is passed on to the client instead
            // of a generic 500.
            if (!(response = executeGet(instance, query)).isSuccessful())
                throw new ApiException(JsonResult.error(response.code(), MessageBundle.getMessage(request.getServletContext(), "APPLICATIONUNABLETOGETFROMTM1")));

            ApplicationOData arr = Helper.fromJson(response.body().bytes(), ApplicationOData.class);

            // Only the value array of the OData envelope is passed to processTypes.
            Application[] data = processTypes(arr.getValue());

            // The output value is trimmed and compared case-insensitively, so " ABNTreeData " also
            // selects the menu tree form.
            if (outputFormat.trim().equalsIgnoreCase("abntreedata")) {

                return JsonResult.success(
                        Helper.buildGson()
                                .toJson(parseToMenu(instance, data))
                                .getBytes());

            } else {

                return JsonResult.success(
                        Helper.buildGson()
                                .toJson(data)
                                .getBytes());
            }


        } catch (ApiException ex) {

            // Rethrown as it is so the upstream status code from the check above is not replaced
            // by the generic 500 below.
            throw ex;

        } catch (Exception ex) {

            // The full exception is logged here, while the client only sees its message appended
            // after the instance name.
            logger.error("Unable process applications on instance " + instance + "[" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "APPLICATIONGENERALERROR") + instance + "[" + ex.getLocalizedMessage() + "]"));
        }
    }

}
