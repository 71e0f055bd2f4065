/*
 * Creates an admin page from a request. The request's states are merged into the stored user
 * states, and its menu item is appended to the stored user menus. Then two FreeMarker templates,
 * chosen by page type, are rendered into an html page and a js controller. Storage is written
 * before any file is rendered, so a later template or path failure leaves the states and menu
 * entry saved. resolveInside keeps each output file inside a named webapp folder.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.AppMenuItem;
import com.fenrano.rest.api.pojo.AppMenuRoot;
import com.fenrano.rest.api.pojo.AppState;
import com.fenrano.rest.api.pojo.AppStateProperty;
import com.fenrano.rest.api.pojo.PageCreateAdvanceRequest;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/admin/pages")
public class PageAction extends PageActionBase {

    private final Logger logger = LogManager.getLogger("PageAction");

    @RestAction(value = "create", method = "POST")
    @SneakyThrows
    public JsonResult create(){
        try {
            logger.debug("Page creation request received");
            PageCreateAdvanceRequest createRequest = body(PageCreateAdvanceRequest.class);
            populateAdditionalInformation(createRequest);

            if (createRequest.getState() != null) {
                // The user states are written only once the menu item is known to be there, so a
                // request without one leaves no states behind.
                AppState result = AppState.openUserStates(request.getServletContext());
                Map<String, AppStateProperty> map = result.getStates();

                // Any incoming state name already stored fails with 400 before anything is saved.
                // Entries merged earlier in this loop exist only in the in-memory map.
                for (Map.Entry<String, AppStateProperty> entry : createRequest.getState().getStates().entrySet()) {
                    if (map.containsKey(entry.getKey())) {
                        throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "USERSTATEEXISTS") + entry.getKey()));
                    }

                    map.put(entry.getKey(), entry.getValue());
                }

                if (createRequest.getMenuItem() != null) {
                    // States are saved before the menus are opened, so a failure while handling
                    // the menus leaves the new states stored.
                    result.saveUserStates(request.getServletContext());
                    List<AppMenuItem> menuItems = AppMenuRoot.openUserMenus(request.getServletContext());
                    menuItems.add(createRequest.getMenuItem());

                    AppMenuRoot.saveUserMenus(request.getServletContext(), menuItems);
                }
                else {
                    throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "MENUFILEBUILDINGERROR")));
                }

                // Creating page html
                Configuration configuration = getTemplateConfiguration();

                // The template name is the page type plus a suffix: type "list" loads
                // "list.html.ftl" here and "list.js.ftl" for the script.
                Template temp = configuration.getTemplate(createRequest.getPageType() + ".html.ftl");

                Map<String, Object> templateModel = new HashMap<>();

                templateModel.put("pageName", createRequest.getPageName());
                templateModel.put("pageNameClean", cleanName(createRequest.getPageName()));
                // The menu item is known to be non-null here because of the check above.
                templateModel.put("pageIcon", createRequest.getMenuItem().getIcon_class());

                if (!StringUtils.isEmpty(createRequest.getInstance())) {
                    templateModel.put("instance", createRequest.getInstance());
                }

                if (createRequest.getView() != null) {
                    templateModel.put("view", createRequest.getView());
                }

                // The request flags may be null. Putting false first gives the template a defined
                // boolean, with null treated as false.
                templateModel.put("useDBRs", false);
                if (createRequest.getUseDBRRows() != null && createRequest.getUseDBRRows()) {
                    templateModel.put("useDBRs", true);
                }

                // Added only when non-empty, so the template sees this key absent for a null or
                // empty list. The two lists below are put even when null.
                if (createRequest.getFirstRowDbrElements() != null && createRequest.getFirstRowDbrElements().size() > 0) {
                    templateModel.put("firstRowDbrElements", createRequest.getFirstRowDbrElements());
                }

                // Each of these two lists is put into the model as given, even when null.
                templateModel.put("firstRowColumnElements", createRequest.getFirstRowColumnElements());
                templateModel.put("tableHeaderElements", createRequest.getTableHeaderData());

                templateModel.put("usePaging", false);
                if (createRequest.getUsePaging() != null && createRequest.getUsePaging()) {
                    templateModel.put("usePaging", true);
                }

                // The page key from the menu item must name one of the submitted states, or get()
                // returns null and this fails with a 500. The page must lie under the html folder.
                File file = resolveInside("html", createRequest.getState().getStates().get(createRequest.getMenuItem().getData().getPage()).getTemplateUrl());
                // FileWriter creates or truncates the target and writes in the platform default
                // charset.
                try (FileWriter writer = new FileWriter(file)) {
                    temp.process(templateModel, writer);
                }

                // Creating page Js
                temp = configuration.getTemplate(createRequest.getPageType() + ".js.ftl");
                // The page name goes straight into the path; a name such as "../x" resolves
                // outside js/controllers and is rejected with 400.
                file = resolveInside("js/controllers", "js/controllers/" + createRequest.getPageName() + ".js");
                try (FileWriter writer = new FileWriter(file)) {
                    temp.process(templateModel, writer);
                }
            } else {
                throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "STATESFILEBUILDINGERROR")));
            }
            // Success is returned only after both files are written.
            return JsonResult.success();
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            logger.error("page creation error", e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * Both paths come from getRealPath and are made canonical, so ".." is resolved first.
     * Path.startsWith compares whole name elements: "html2/a.html" is not inside "html", while
     * "html/sub/a.html" is.
     */
    private File resolveInside(String base, String relativePath) throws Exception {
        File baseDir = new File(request.getServletContext().getRealPath(base)).getCanonicalFile();
        File file = new File(request.getServletContext().getRealPath(relativePath)).getCanonicalFile();
        if (!file.toPath().startsWith(baseDir.toPath())) {
            throw new ApiException(JsonResult.error(400, "Not a valid file path"));
        }
        return file;
    }
}
