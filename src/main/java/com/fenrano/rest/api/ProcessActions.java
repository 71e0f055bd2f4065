/*
 * Runs a named process on a server instance through REST calls and turns the outcome into a
 * JsonResult, optionally inside a sandbox. executeProcessOnSandbox uses two version checks on the
 * instance to pick the execute action and query options, then posts the body. On instances that
 * pass the first check it reads the returned status and, when the run did not complete, fetches
 * the error log content. exists and getProcessDetails send plain GETs to the same Processes path:
 * exists reduces the result to a boolean, and getProcessDetails returns the body or throws.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.ProcessExecuteBody;
import com.fenrano.rest.api.pojo.ProcessExecuteResult;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ProcessActions extends TokenActionBase {

    private final Logger logger = LogManager.getLogger("ProcessActionBase");

    /**
     * Delegates with a null sandbox, so the URL carries no sandbox parameter.
     */
    protected JsonResult executeProcess(String instance, String name, ProcessExecuteBody processExecuteBody) {
        return executeProcessOnSandbox(instance, null, name, processExecuteBody);
    }

    @SneakyThrows
    protected JsonResult executeProcessOnSandbox(String instance, String sandboxName, String processName,
            ProcessExecuteBody processExecuteBody) {

        try {

            Response response;
            // Both flags are read once up front because they steer the action name, the query
            // string and how the response body is read.
            boolean atLeastPA_2_0_5 = isAtLeastPA_2_0_5(instance);
            boolean atLeastPA_2_0_5_IF3 = isAtLeastPA_2_0_5_IF3(instance);

            String pvUrl = "tm1.Execute";
            if (atLeastPA_2_0_5) {
                pvUrl = "tm1.ExecuteWithReturn";
            }

            // Example: process "Load" with the first flag set gives
            // "/Processes('Load')/tm1.ExecuteWithReturn"; the name goes through encodeURL before
            // it is placed between the quotes.
            String urlPath = "/Processes('" + encodeURL(processName) + "')/" + pvUrl;

            // With sandbox "Dev" and the second flag set, the path ends
            // "?!sandbox=Dev&$expand=ErrorLogFile"; without a sandbox the expand option must open
            // the query with "?" instead of "&". The sandbox name is trimmed before encoding.
            if (StringUtils.isNotEmpty(sandboxName)) {
                urlPath += "?!sandbox=" + encodeURL(sandboxName.trim());

                if (atLeastPA_2_0_5_IF3) {
                    urlPath += "&$expand=ErrorLogFile";
                }

            } else {

                if (atLeastPA_2_0_5_IF3) {
                    urlPath += "?$expand=ErrorLogFile";
                }
            }

            if ((response = executePost(instance, urlPath, processExecuteBody, true)).isSuccessful()) {

                logger.debug("executing process on instance: " + instance + ", name: " + processName
                        + ", processExecuteBody: " + processExecuteBody + " - SUCCESS");

                // Only the ExecuteWithReturn action has a status body to parse; otherwise an HTTP
                // success alone counts as success.
                if (atLeastPA_2_0_5) {

                    ProcessExecuteResult processExecuteResult = Helper.fromJson(response.body().bytes(),
                            ProcessExecuteResult.class);

                    // The status is compared ignoring case; an empty or different status falls to
                    // the failure branch even though the HTTP call itself succeeded.
                    if (StringUtils.isNotEmpty(processExecuteResult.getProcessExecuteStatusCode()) && StringUtils
                            .equalsIgnoreCase(processExecuteResult.getProcessExecuteStatusCode(),
                                    MdxQueries.completedSuccessfully)) {

                        return JsonResult.success(response.code());
                    } else {

                        if (atLeastPA_2_0_5_IF3 && processExecuteResult.getErrorLogFile() != null && StringUtils
                                .isNotEmpty(processExecuteResult.getErrorLogFile().getFilename())) {

                            // When the expanded error log names a file, its content becomes the
                            // error message with status 400; if fetching the log fails, that
                            // fetch's own status and body are returned instead.
                            if ((response = executeGet(instance, "/ErrorLogFiles('"
                                    + processExecuteResult.getErrorLogFile().getFilename() + "')/Content"))
                                            .isSuccessful()) {

                                return JsonResult.error(400, response.body().string());
                            } else {
                                return JsonResult.error(response.code(), response.body().string());
                            }

                        } else {

                            // Without a log file name, the raw status string becomes the error
                            // message.
                            return JsonResult.error(400, processExecuteResult.getProcessExecuteStatusCode());
                        }
                    }

                } else {

                    return JsonResult.success(response.code());
                }

            } else {

                logger.debug("executing process on instance: " + instance + ", name: " + processName
                        + ", processExecuteBody: " + processExecuteBody + " - FAILED");

                // A failed HTTP call passes the server's status and raw body straight through.
                return JsonResult.error(response.code(), response.body().bytes());

            }

        } catch (ApiException e) {
            // An ApiException from the inner calls becomes a 400, and any other exception a 500,
            // both with the localized PROCESSEXECUTIONERROR text followed by the original message.
            logger.error("error executing process [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(400, MessageBundle
                    .getMessage(request.getServletContext(), "PROCESSEXECUTIONERROR") + e.getLocalizedMessage()));
        } catch (Exception e) {
            logger.error("error executing process [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle
                    .getMessage(request.getServletContext(), "PROCESSEXECUTIONERROR") + e.getLocalizedMessage()));
        }

    }

    /**
     * Returns true only for exactly status 200; any other status, including other 2xx codes,
     * yields false.
     */
    protected boolean exists(String instance, String name) {

        Response response;

        if ((response = executeGet(instance, "/Processes('" + encodeURL(name) + "')")).code() == 200) {
            return true;
        }

        return false;
    }

    protected JsonResult getProcessDetails(String instance, String name, boolean parametersOnly) throws ApiException {
        Response response;

        // parametersOnly adds $select=Parameters, so the response carries just the parameter list
        // instead of the full process definition.
        if (parametersOnly) {
            response = executeGet(instance, "/Processes('" + encodeURL(name) + "')?$select=Parameters");
        } else {
            response = executeGet(instance, "/Processes('" + encodeURL(name) + "')");
        }

        if (response.code() == 200) {
            return JsonResult.success(response.code(), response.body().bytes());
        } else {
            // Non-200 responses are thrown, not returned, carrying the server's status and body.
            throw new ApiException(response.code(), response.body().bytes());
        }
    }
}
