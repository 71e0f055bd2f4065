/*
 * Exposes the application settings through two admin REST actions. The GET loads the settings for
 * the servlet context and returns them as UTF-8 JSON bytes. The save POST binds the request body
 * to the same settings type and persists it. Both catch any failure, log it and rethrow it as an
 * ApiException, whose JSON error text is a bundle message directly followed by the exception's
 * message.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.ActionBase;
import com.fenrano.rest.api.pojo.AppSetting;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/admin/settings")
public class AppSettingAction extends ActionBase {

    private final Logger logger = LogManager.getLogger("AppSettingAction");

    public AppSettingAction(){
    }

    @RestAction(value = "#", method = "GET")
    @SneakyThrows
    public JsonResult get(){
        try {
            AppSetting settings = AppSetting.open(request.getServletContext());
            Gson gson = Helper.buildGson();

            return JsonResult.success(gson.toJson(settings).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            String errorMsg = "Unable to retrieve settings. " + e.getLocalizedMessage();
            logger.error(errorMsg, e);
            // A failed read is reported with code 404, while a failed save below uses 500; the
            // bundle text and exception text are joined with no separator.
            throw new ApiException(JsonResult.error(404, MessageBundle.getMessage(request.getServletContext(), "APPSETTINGRETRIEVEERROR") + e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "save", method = "POST")
    @SneakyThrows
    public JsonResult saveAppSettings(){
        try {
            AppSetting setting = body(AppSetting.class);
            setting.save(request.getServletContext());

            return JsonResult.success();
        } catch (Exception e) {
            logger.error("Unable to save settings. " + e.getLocalizedMessage(), e);
            // Any failure while binding the body or saving lands here as a 500.
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "APPSETTINGSAVEERROR") + e.getLocalizedMessage()));
        }
    }
}
