/*
 * Serves two instance-scoped POST endpoints: one deletes a single file under the instance's
 * folder, and one stores upload parameters in the HTTP session. Each first rejects an empty
 * instance name with 400, then returns 401 unless the proxy session holds a user session for that
 * instance. Deletion builds the target from the web application's real root, the inherited base
 * file path, the instance name and a relative path from the body. It removes only a regular file
 * whose canonical path lies inside the instance folder and passes the inherited allowance check.
 * ApiExceptions pass through unchanged; any other exception becomes a 500 with its message.
 */
package com.fenrano.rest.api;

import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.FileDeleteRequest;
import com.fenrano.rest.api.pojo.FileUploadParameterSaveRequest;

import java.io.File;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * FileAction deletes files of an instance and saves the file upload parameters in the session.
 */

@MadvocAction(value = "/api/files")
public class FileAction extends FilePathAction {

  private final Logger logger = LogManager.getLogger("FileAction");

  /**
   * Session attribute name under which saveFileUploadParameters stores the parsed parameters;
   * other code reads them back by this name.
   */
  public static String FILE_UPLOAD_PARAMETER_KEY = "file-upload-parameter-key";

  @RestAction(value = "${instance}/delete", method = "POST")
  public JsonResult deleteFile(@In String instance) {
    try {

      if (StringUtils.isEmpty(instance)) {
        throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "FILEDELETEINSTANCEERROR")));
      }
      final FileDeleteRequest fileDeleteRequest = body(FileDeleteRequest.class);
      HttpProxySession httpProxySession = HttpProxySession.getSession(request);

      // A missing entry for this instance in the proxy session's user sessions means the caller is
      // not logged in to it.
      if (httpProxySession.getUserSessions().get(instance) == null) {
        throw new ApiException(JsonResult.error(401, "Unauthorized"));
      }

      String applicationPathStr = request.getServletContext().getRealPath("/");
      File applicationPath = new File(applicationPathStr);
      String applicationCanonicalPathStr = applicationPath.getCanonicalPath();

      String baseFilePathStr = getBaseFilePath();
      // Example: with real root "/app/", base path "files/" and instance "dev", the instance
      // folder becomes "/app/files/dev/".
      String filePathStr = baseFilePathStr + instance + "/";
      String instanceFilePathStr = applicationPathStr + filePathStr;

      /** Get file to delete **/
      String fileToDeleteStr = instanceFilePathStr + fileDeleteRequest.getRelativeFilePath();

      // The relative path from the body is appended as-is, so it may contain ".." segments; these
      // are resolved only when canonicalized below.
      File fileToDelete = new File(fileToDeleteStr);
      // Canonicalizing the instance folder too lets the prefix comparison below compare resolved
      // paths on both sides.
      File instanceCanonicalPath = new File(instanceFilePathStr).getCanonicalFile();

      if (fileToDelete.exists() && !fileToDelete.isDirectory()) {
        // Additional parameter check, to make sure the file we want to delete is only deleted if within the instance folder of the application.
        // This in case the user wants to try to delete files outside with a double dot syntax ( ../../ )
        File canonicalFileToDelete = fileToDelete.getCanonicalFile();
        // Path.startsWith compares whole name elements, so "/app/files/dev2/a.txt" is not treated
        // as lying inside "/app/files/dev".
        if (canonicalFileToDelete.toPath().startsWith(instanceCanonicalPath.toPath())
            && isPathAllowedForDeletion(applicationCanonicalPathStr, canonicalFileToDelete.getPath())) {
          // A false return from File.delete is reported with the same 400 message used when the
          // file is missing.
          if (!fileToDelete.delete()) {
            throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "FILEDELETEUNKNOWNERROR")));
          }
        } else {
          throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "FILEDELETEOUTSIDEAPPLICATIONPATHFILEERROR")));
        }

      } else {
        // Reached when the target does not exist or is a directory.
        throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "FILEDELETEUNKNOWNERROR")));
      }

      return JsonResult.success(200);
    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      logger.error("Unable to perform delete file operation", e);
      throw new ApiException(JsonResult.error(500, e.getMessage()));
    }
  }

  @RestAction(value = "${instance}/upload-parameter/save", method = "POST")
  public JsonResult saveFileUploadParameters(@In String instance) {
    try {
      if (StringUtils.isEmpty(instance)) {
        // An empty instance gets the same message key as in deleteFile.
        throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "FILEDELETEINSTANCEERROR")));
      }
      HttpProxySession httpProxySession = HttpProxySession.getSession(request);

      if (httpProxySession.getUserSessions().get(instance) == null) {
        throw new ApiException(JsonResult.error(401, "Unauthorized"));
      }
      // The body is parsed only after the session check and stored as-is, replacing any parameters
      // saved earlier in this session.
      final FileUploadParameterSaveRequest fileUploadParameterSaveRequest = body(FileUploadParameterSaveRequest.class);
      // Save the file upload parameter in session
      request.getSession(false).setAttribute(FILE_UPLOAD_PARAMETER_KEY, fileUploadParameterSaveRequest);

      return JsonResult.success(200);
    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      logger.error("Unable to save file upload parameters", e);
      throw new ApiException(JsonResult.error(500, e.getMessage()));
    }
  }


}
