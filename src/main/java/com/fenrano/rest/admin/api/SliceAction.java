/*
 * Generates a page and its JavaScript controller from a cube view slice that the client posts. It
 * first fills the elements of each title, column and row axis, then asks the server instance for
 * the cube's dimension names and builds a comma-separated list of template placeholders in that
 * dimension order. The posted states and menu item are merged into the stored user states and
 * menus, and two FreeMarker templates are then rendered to files in the web root, with
 * resolveInWebRoot keeping each file inside its folder. The states and menus are saved before
 * either file is written, so a later failure leaves those saves in place.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.Response;
import com.fenrano.rest.api.pojo.AppMenuItem;
import com.fenrano.rest.api.pojo.AppMenuRoot;
import com.fenrano.rest.api.pojo.AppState;
import com.fenrano.rest.api.pojo.AppStateProperty;
import com.fenrano.rest.api.pojo.ItemOData;
import com.fenrano.rest.api.pojo.ItemResultOData;
import com.fenrano.rest.api.pojo.SliceOptions;
import com.fenrano.rest.api.pojo.ViewAxis;
import com.fenrano.rest.api.pojo.ViewAxisType;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * SliceAction
 * - provides rest api access to create a page and its js controller from a cube view slice
 */
@MadvocAction("/api/admin/view")
public class SliceAction extends PageActionBase {
    //logger for catching exceptions
    private final Logger logger = LogManager.getLogger("SliceAction");

    @RestAction(value = "${instance}", method = "POST")
    public JsonResult get(@In String instance) {
        try {
            final SliceOptions sliceOptions = body(SliceOptions.class);

            // find the elements for titles dimensions
            for (final ViewAxis axis : sliceOptions.getView().getTitles()) {
                // The inherited populateElements is passed the axis type so that each axis is
                // filled as a title, column or row.
                populateElements(instance, sliceOptions.getView(), axis, ViewAxisType.Titles);
            }

            // find the elements for column dimensions
            for (final ViewAxis axis : sliceOptions.getView().getColumns()) {
                populateElements(instance, sliceOptions.getView(), axis, ViewAxisType.Columns);
            }

            // find the elements for row dimensions
            for (final ViewAxis axis : sliceOptions.getView().getRows()) {
                populateElements(instance, sliceOptions.getView(), axis, ViewAxisType.Rows);
            }

            // Only the Name of each dimension of the cube is requested, and the order they come
            // back in sets the order of the placeholders.
            final Response response = executeGet(instance, "/Cubes('" + sliceOptions.getView().getCube() + "')/Dimensions?$select=Name");
            final StringBuilder rows = new StringBuilder();
            if (response.isSuccessful()) {
                // find the dimensions from the selected list elements
                final ItemResultOData itemResultOData = Helper.fromJson(response.body().bytes(), ItemResultOData.class);

                // Rows are checked before titles and the match ignores case; with dimensions Year,
                // Region and Measure, Region on rows and Year on titles, the result is
                // "{{selections['Year']}},{{row.key}},{{column.key}}".
                for (final ItemOData itemOData : itemResultOData.value) {
                    boolean matchedDimension = false;

                    // rows axis
                    for (final ViewAxis axis : sliceOptions.getView().getRows()) {
                        if (axis.getDimension().equalsIgnoreCase(itemOData.Name)) {
                            rows.append("{{row.key}}");
                            rows.append(",");
                            matchedDimension = true;
                            break;
                        }
                    }

                    if (!matchedDimension) {
                        // titles
                        for (final ViewAxis axis : sliceOptions.getView().getTitles()) {
                            if (axis.getDimension().equalsIgnoreCase(itemOData.Name)) {
                                rows.append("{{selections['" + itemOData.Name + "']}}");
                                rows.append(",");
                                matchedDimension = true;
                                break;
                            }
                        }

                        if (!matchedDimension) {
                            rows.append("{{column.key}}");
                            rows.append(",");
                        }
                    }
                }

                // This removes the trailing comma, and a cube that returns no dimensions makes it
                // throw, which ends in a 500.
                rows.deleteCharAt(rows.length() - 1);

                final Configuration cfg = getTemplateConfiguration();
                final Template template = cfg.getTemplate("simple.html.ftl");

                // build the data-model
                final Map<String, Object> data = new HashMap<>();
                data.put("instance", instance);
                data.put("pageName", sliceOptions.getPageName());
                // The page name is passed twice, once as entered and once through the inherited
                // cleanName.
                data.put("pageNameClean", cleanName(sliceOptions.getPageName()));
                data.put("dimensions", rows.toString());
                data.put("view", sliceOptions.getView());

                // add the state
                final AppState appState = AppState.openUserStates(request.getServletContext());
                // Posted states are written over stored states that have the same key and added
                // where the key is new.
                for (final Map.Entry<String, AppStateProperty> stateProperty : sliceOptions.getState().getStates().entrySet()) {
                    appState.getStates().put(stateProperty.getKey(), stateProperty.getValue());
                }
                appState.saveUserStates(request.getServletContext());

                // add the view menu tree item
                final List<AppMenuItem> menuRoots = AppMenuRoot.openUserMenus(request.getServletContext());
                // The menu item is appended without a check, so posting the same slice again adds
                // it a second time.
                menuRoots.add(sliceOptions.getMenuItem());
                AppMenuRoot.saveUserMenus(request.getServletContext(), menuRoots);

                // create the actual file using a file writer
                final File file = resolveInWebRoot("html", sliceOptions.getState().getStates().get(sliceOptions.getMenuItem().getData().getPage()).getTemplateUrl());
                // FileWriter replaces any existing file and uses the platform's default charset.
                try (final Writer writer = new FileWriter(file)) {
                    // all data has now been tokenized and so “merged” with the template and converted to text (HTML presumably) which is written to the output
                    template.process(data, writer);
                }

                // new logic to tie js controller with displayed page.html
                final Template scriptTemplate = cfg.getTemplate("simple.js.ftl");
                // The controller file is named after the page name as posted and must stay within
                // js/controllers.
                final File scriptFile = resolveInWebRoot("js/controllers", "js/controllers/" + sliceOptions.getPageName() + ".js");
                try (final Writer writer = new FileWriter(scriptFile)) {
                    // all data has now been “merged” with the template and the resulting script is written to the output
                    scriptTemplate.process(data, writer);
                }

                return JsonResult.success();
            } else {
                // A failed dimension request yields a 400 carrying the localized cube-detail
                // message, and nothing has been saved or written by this point.
                throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "SLICETM1VIEWCUBEDETAILERROR")));
            }
        } catch (final ApiException e) {
            throw e;
        } catch (final Exception e) {
            logger.error("Unable to return the slice", e);
            // Unlike the other actions, the 500 here carries only the exception message, with no
            // localized prefix.
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    private File resolveInWebRoot(final String folder, final String relativePath) throws IOException {
        // getRealPath returns null when the container cannot map the path to a real file, and that
        // case is answered with a 400.
        final String realPath = request.getServletContext().getRealPath(relativePath);
        if (realPath == null) {
            throw new ApiException(JsonResult.error(400, "Invalid file path: " + relativePath));
        }
        final File base = new File(request.getServletContext().getRealPath(folder)).getCanonicalFile();
        final File file = new File(realPath);
        // The canonical form of the target must lie inside the canonical folder, so ".." segments
        // in templateUrl or in the page name are rejected with a 400.
        if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new ApiException(JsonResult.error(400, "Invalid file path: " + relativePath));
        }
        return file;
    }
}
