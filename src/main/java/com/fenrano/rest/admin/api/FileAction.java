/*
 * Returns the raw bytes of a single file under the base folder given by the inherited
 * getBaseFilePath. The "file" query parameter is appended to the context's real path plus that
 * base. The file is returned only if it exists, is not a directory and passes the inherited
 * isPathAllowedForRetrieval check on canonical paths.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.FilePathAction;

import java.io.File;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/admin/files")
public class FileAction extends FilePathAction {
    private final Logger logger = LogManager.getLogger("AdminFileAction");

    @RestAction(value = "text", method = "GET")
    @SneakyThrows
    public JsonResult getFile(){
        String fileName = getQueryParameter("file");
        try {
            logger.debug("looking for file: " + fileName);
            if (StringUtils.isEmpty(fileName))
                throw new ApiException(JsonResult.error(400, "'file' query parameter not found."));
            // Parts are joined as plain strings with no separator added, so any slash must already
            // be in the real path, the base or the parameter.
            String baseFilePath = request.getServletContext().getRealPath("/") + getBaseFilePath();
            String filePath = baseFilePath + fileName;
            File file = new File(filePath);
            if (!file.exists())
                throw new ApiException(JsonResult.error(400, "file[" + fileName + "] not found."));
            if (file.isDirectory())
                throw new ApiException(JsonResult.error(400, "file[" + fileName + "] is a directory."));
            // This test runs after the existence and directory tests, so a path outside the base
            // that does not exist is reported as "not found". Canonical forms resolve ".." before
            // the comparison.
            if (!isPathAllowedForRetrieval(new File(baseFilePath).getCanonicalPath(),file.getCanonicalPath()))
                throw new ApiException(JsonResult.error(400, "file[" + fileName + "] is not allowed to be retrieved."));
            return JsonResult.success(FileUtils.readFileToByteArray(file));
        } catch (ApiException e) {
            // Rethrown unchanged, so the 400 errors above are not turned into a 500.
            throw e;
        } catch (Exception e) {
            logger.error("Unable to retrieve file content for [" + fileName + "][" + e.getLocalizedMessage() +"]", e);
            // The 500 message carries the bundle text, the requested name and the cause.
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "FILERETRIEVECONTENTERROR") + fileName + ":" + e.getLocalizedMessage()));
        }
    }
}
