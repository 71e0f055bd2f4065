/*
 * Exposes application-level REST endpoints under /api/app that read or store state, menu and
 * settings data through the servlet context, and report the application name and current admin
 * user. Each GET builds a Gson instance, serializes the loaded object and returns it as UTF-8
 * bytes in a successful JsonResult. Each POST decodes the request body into a typed collection and
 * hands it to the matching save method. Every handler uses the inherited request, and any
 * exception becomes an ApiException carrying a 500 JsonResult.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.AppInstance;
import com.fenrano.rest.api.pojo.AppMenuItem;
import com.fenrano.rest.api.pojo.AppMenuRoot;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.AppState;
import com.fenrano.rest.api.pojo.AppStateProperty;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction(value = "/api/app")
public class AppAction extends ActionBase {

    /**
     * A named logger; only the state and menu readers write to it, and only at debug level.
     */
    private final Logger logger = LogManager.getLogger("AppAction");

    /**
     * Serializes only the states collection from AppState.open, not the AppState object itself, so
     * the JSON holds just the state entries.
     */
    @RestAction(value = "states", method = "GET")
    public JsonResult getState() {

        // Any failure while opening or serializing is caught below, and the localized text and the
        // exception message are joined with no separator between them.
        try {

            logger.debug("Getting the effective states file");

            return JsonResult.success(
                    Helper.buildGson()
                    .toJson(AppState.open(request.getServletContext()).getStates())
                    .getBytes(StandardCharsets.UTF_8));

        } catch (Exception ex) {

            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "STATESFILEBUILDINGERROR") + ex.getLocalizedMessage()));
        }
    }

    /**
     * Same shape as getState, but loads through AppState.openUserStates, so only the user's own
     * states are returned.
     */
    @RestAction(value = "states-user", method = "GET")
    public JsonResult getUserState() {

        try {

            logger.debug("Getting the user states file");

            return JsonResult.success(
                    Helper.buildGson()
                    .toJson(AppState.openUserStates(request.getServletContext()).getStates())
                    .getBytes(StandardCharsets.UTF_8));

        } catch (Exception ex) {

            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "STATESFILEBUILDINGERROR") + ex.getLocalizedMessage()));
        }
    }

    /**
     * Accepts the user's states as a JSON object keyed by name and answers with an empty success
     * result, echoing nothing back.
     */
    @RestAction(value = "states-user", method = "POST")
    public JsonResult saveUserState() {

        try {

            // The body is deserialized through the property-map type token, so the Map holds
            // typed state values rather than plain Gson maps.
            Map<String, AppStateProperty> data = body(new AppStatePropertyMapType().getType());

            // Persistence is left entirely to AppState.saveUserStates; a failure there reaches the
            // catch below and yields a 500.
            AppState.saveUserStates(request.getServletContext(), data);

            return JsonResult.success();

        } catch (Exception ex) {

            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "MENUFILEBUILDINGERROR") + ex.getLocalizedMessage()));
        }
    }

    /**
     * Unlike the state readers, the whole AppMenuRoot returned by open is serialized, not a single
     * collection pulled out of it.
     */
    @RestAction(value = "menus", method = "GET")
    public JsonResult getMenu() {

        try {

            logger.debug("Getting the effective menus file");

            return JsonResult.success(
                    Helper.buildGson()
                    .toJson(AppMenuRoot.open(request.getServletContext()))
                    .getBytes(StandardCharsets.UTF_8));

        } catch (Exception ex) {

            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "MENUFILEBUILDINGERROR") + ex.getLocalizedMessage()));
        }
    }

    /**
     * The user-specific counterpart of getMenu, loading through AppMenuRoot.openUserMenus.
     */
    @RestAction(value = "menus-user", method = "GET")
    public JsonResult getUserMenu() {

        try {

            logger.debug("Getting the user menu file");

            return JsonResult.success(
                    Helper.buildGson()
                    .toJson(AppMenuRoot.openUserMenus(request.getServletContext()))
                    .getBytes(StandardCharsets.UTF_8));

        } catch (Exception ex) {

            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "MENUFILEBUILDINGERROR") + ex.getLocalizedMessage()));
        }
    }

    /**
     * Accepts a JSON array of menu items and returns an empty success result once saveUserMenus
     * completes.
     */
    @RestAction(value = "menus-user", method = "POST")
    public JsonResult saveUserMenu() {

        try {

            // The List is deserialized through the menu-item list type token before being
            // handed to saveUserMenus.
            List<AppMenuItem> data = body(new AppMenuItemListType().getType());

            AppMenuRoot.saveUserMenus(request.getServletContext(), data);

            return JsonResult.success();

        } catch (Exception ex) {

            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "MENUFILEBUILDINGERROR") + ex.getLocalizedMessage()));
        }
    }

    @RestAction(value = "name", method = "GET")
    public JsonResult getAppName() {

        try {

            // The AppInstance is built before the settings are read, so a response is still
            // produced when no settings exist.
            AppInstance appInstance = new AppInstance();

            AppSetting setting = AppSetting.open(request.getServletContext());

            // When AppSetting.open returns null, the name is left at whatever AppInstance holds by
            // default.
            if (setting != null)
                appInstance.setName(setting.getApplicationName());

            return JsonResult.success(
                    Helper.buildGson()
                            .toJson(appInstance)
                            .getBytes(StandardCharsets.UTF_8));

        } catch (Exception ex) {

            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "MENUFILEBUILDINGERROR") + ex.getLocalizedMessage()));
        }
    }

    /**
     * Extends getAppName with the logged-in user's name, so clients get both values in one object.
     */
    @RestAction(value = "info", method = "GET")
    public JsonResult getAppInfo() {

        try {

            AppInstance appInstance = new AppInstance();

            AppSetting setting = AppSetting.open(request.getServletContext());

            if (setting != null)
                appInstance.setName(setting.getApplicationName());

            HttpProxySession session = HttpProxySession.getSession(request);

            // Both the session and its app user are checked, so a request without either one still
            // succeeds with only the name filled in.
            if (session != null && session.getAppUser() != null)
                appInstance.setCurrentAdminUsername(session.getAppUser().getName());

            return JsonResult.success(
                    Helper.buildGson()
                            .toJson(appInstance)
                            .getBytes(StandardCharsets.UTF_8));

        } catch (Exception ex) {

            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "MENUFILEBUILDINGERROR") + ex.getLocalizedMessage()));
        }
    }

    /**
     * Returns the settings object as loaded, without the null check that getAppName and getAppInfo
     * perform.
     */
    @RestAction(value = "settings", method = "GET")
    public JsonResult getAppSettings() {

        try {

            return JsonResult.success(
                    Helper.buildGson()
                            .toJson(AppSetting.open(request.getServletContext()))
                            .getBytes(StandardCharsets.UTF_8));

        } catch (Exception ex) {

            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "MENUFILEBUILDINGERROR") + ex.getLocalizedMessage()));
        }
    }

}
