/*
 * Accepts email requests over REST under /api/email and passes them to the inherited
 * batchProcessEmails together with a thread count, returning the JsonResult it produces. The
 * single-item route wraps one body item in a one-element list processed with one thread. The batch
 * route reads a list body through the EmailItemListType token and derives the thread count from
 * the threads query parameter.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.scheduler.pojo.EmailItem;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/email")
public class EmailAction extends EmailBatchProcessor {
    private final Logger logger = LogManager.getLogger("EmailAction");

    @SneakyThrows
    @RestAction(value = "#", method = "POST")
    public JsonResult sendEmail() {
        try {
            EmailItem emailItem = body(EmailItem.class);
            logger.debug("Sending Email for item received: " + emailItem);
            List<EmailItem> emailList = new ArrayList<>();
            // A null body still produces a one-element list whose only entry is null.
            emailList.add(emailItem);
            return batchProcessEmails(emailList, 1);

        } catch (ApiException apiError) {
            throw apiError;
        } catch (Exception ex) {
            logger.error("export Exception [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "EMAILSENDINGERROR") + ex.getLocalizedMessage()));
        }
    }

    @SneakyThrows
    @RestAction(value = "batch", method = "POST")
    public JsonResult sendEmails() {
        try {
            String threadSizeQuery = getQueryParameter("threads");
            // NumberUtils.toInt falls back to 1 when threads is absent or not a number, and zero
            // or negative values are forced to 1 just below.
            int threadSize = NumberUtils.toInt(threadSizeQuery, 1);
            if (threadSize <= 0) {
                threadSize = 1;
            }
            List<EmailItem> emailList = body(new EmailItemListType().getType());
            // Caps the thread count at the list size but never below 1: threads=8 with 3 items
            // gives 3, and an empty list gives max(0, 1) = 1; a null list skips the cap and is
            // passed on as null.
            if (emailList != null && threadSize > emailList.size()) {
                threadSize = Math.max(emailList.size(), 1);
            }
            logger.debug("Sending Email for items received: " + emailList + ", thread size is: " + threadSize);

            return batchProcessEmails(emailList, threadSize);
        } catch (Exception ex) {
            logger.error("export Exception [" + ex.getLocalizedMessage() + "]", ex);
            throw new ApiException(
                    JsonResult.error(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            MessageBundle.getMessage(request.getServletContext(), "EMAILSENDINGERROR") + ex.getLocalizedMessage()));
        }
    }

    // Captures the generic list type for deserializing the request body
    final private class EmailItemListType extends TypeToken<List<EmailItem>> {
    }
}
