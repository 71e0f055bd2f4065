/*
 * Lets the admin UI browse and edit the webapp's own html, css and js sources. The list action
 * walks three folders under the context's real path and returns each file relative to the context
 * root. The get and save actions map such a name to a real path. They read or overwrite a file
 * only if its canonical path starts with the context root and the file already exists. A bad path
 * gives 400, other failures 500, and ApiExceptions raised inside are rethrown unchanged.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.ActionBase;
import com.fenrano.rest.api.pojo.SourceFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/admin/editor")
public class EditorAction extends ActionBase {

    private final Logger logger = LogManager.getLogger("EditorAction");

    @RestAction(value = "list", method = "GET")
    @SneakyThrows
    public List<String> list(){

        try {
            List<File> fileList = new ArrayList<>();

            //Get custom js, css and html files
            File htmlFolder = new File(request.getServletContext().getRealPath("html"));
            File cssFolder = new File(request.getServletContext().getRealPath("css"));
            File jsFolder = new File(request.getServletContext().getRealPath("js"));

            // A missing folder is skipped, so a deployment with none of the three returns an empty
            // list. The search is recursive, but each folder yields only its own extension: a .js
            // file under html is not listed.
            if (htmlFolder.exists())
                fileList.addAll(FileUtils.listFiles(htmlFolder, new String[]{"html"}, true));

            if (cssFolder.exists())
                fileList.addAll(FileUtils.listFiles(cssFolder, new String[]{"css"}, true));

            if (jsFolder.exists())
                fileList.addAll(FileUtils.listFiles(jsFolder, new String[]{"js"}, true));

            List<String> result = new ArrayList<>();
            // Root that every listed path is made relative to.
            String context = request.getServletContext().getRealPath("");

            // Example: root /srv/app and file /srv/app/js/controllers/main.js give
            // "js/controllers/main.js".
            for (File file : fileList)
                result.add(relativePath(context,file.getAbsolutePath()));

            return result;
        } catch (Exception e) {
            logger.error("Unable to retrieve a list of files",e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "#", method = "GET")
    @SneakyThrows
    public SourceFile get(){
        try {
            String fileName = request.getParameter("name");
            String context = request.getServletContext().getRealPath("");
            // The name is resolved against the context root, so it is expected in the same
            // relative form that list returns.
            String fullFileName = request.getServletContext().getRealPath(fileName);
            File sourceFile = new File(fullFileName);

            // Canonicalising resolves ".." segments before the prefix test, and the existence test
            // means only present files can be read.
            if (sourceFile.getCanonicalPath().startsWith(context) && sourceFile.exists()){
                return new SourceFile(fileName, FileUtils.readFileToString(sourceFile, StandardCharsets.UTF_8));
            }
            else{
                throw new ApiException(JsonResult.error(400, "Not a valid file path"));
            }
        } catch (ApiException e) {
            // Rethrown as is, so the 400 above is not turned into a 500 by the general catch.
            throw e;
        } catch (Exception e) {
            logger.error("Unable to retrieve the file",e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "#", method = "POST")
    @SneakyThrows
    public JsonResult save(){
        try {
            SourceFile sourceFile = body(SourceFile.class);
            String context = request.getServletContext().getRealPath("");
            String fullFileName = request.getServletContext().getRealPath(sourceFile.getName());
            File fileToSave = new File(fullFileName);

            // Only an existing file can be overwritten; save never creates a new one.
            if (fileToSave.getCanonicalPath().startsWith(context) && fileToSave.exists()){
                FileUtils.writeStringToFile(fileToSave, sourceFile.getContent(),StandardCharsets.UTF_8);
                return JsonResult.success();
            }
            else
                throw new ApiException(JsonResult.error(400, "Not a valid file path"));

        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Unable to save the file to disk",e);
            throw new ApiException(JsonResult.error(500, e.getLocalizedMessage()));
        }
    }

    /**
     * Both paths are made canonical, then the file's URI is relativized against the root's URI. If
     * anything throws, the given file path comes back unchanged.
     */
    public String relativePath(String rootDirectory, String filePath){
        try {
            String realContext = new File(rootDirectory).getCanonicalPath();
            String realFilePath = new File(filePath).getCanonicalPath();

            // For an existing directory, toURI ends in "/", so the prefix matches at a folder
            // boundary. If the root is not a prefix, relativize returns the file URI as it is, and
            // the result is the file's absolute path.
            return new File(realContext).toURI().relativize(new File(realFilePath).toURI()).getPath();
        } catch (Exception e) {
            logger.debug("Cannot get relative path for " + filePath + " in " + rootDirectory, e);
        }

        return filePath;
    }
}
