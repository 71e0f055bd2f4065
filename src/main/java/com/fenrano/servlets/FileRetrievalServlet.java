/*
 * Returns the raw bytes of an uploaded file for GET /api/file/text. The path is built from the web
 * root, the upload directory given by LicenseInfo, the instance parameter and the file parameter.
 * The file must exist, must not be a directory, and must pass the sub-path check. Every failure is
 * turned into an ApiException and written through BaseServlet as a 400 JSON error.
 */
package com.fenrano.servlets;

import com.fenrano.LicenseInfo;
import com.fenrano.MessageBundle;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;

import java.io.File;
import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WebServlet("/api/file/text")
public class FileRetrievalServlet extends BaseServlet {

    private static final long serialVersionUID = -3007018807328618087L;

    private final Logger logger = LogManager.getLogger("FileRetrievalServlet");
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String requestURI = request.getRequestURI();
        logger.debug("requestPath: " + requestURI);

        String filename = request.getParameter("file");
        String instance = request.getParameter("instance");
        // A missing instance parameter becomes an empty string, which the check below rejects.
        if (instance == null)
            instance = "";

        try {
            // One leading slash or backslash is removed so the name joins the directory as a
            // relative path. For example, "/a/b.txt" becomes "a/b.txt", but "//x" only becomes
            // "/x".
            if (filename != null && (filename.startsWith("/") || filename.startsWith("\\")))
                filename = filename.substring(1);

            logger.debug("looking for file: " + filename);

            if (StringUtils.isEmpty(instance)) {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "Instance is required"));
            }

            if (StringUtils.isEmpty(filename)) {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "'file' query parameter not found."));
            }

            // The parts are joined by plain string concatenation with no separator added between
            // them, so each part must already carry its own.
            String directory = request.getServletContext().getRealPath("/") + LicenseInfo.getFileUploadDir(request);
            String filePath = directory + instance + "/" + filename;
            File file = new File(filePath);

            if (file.exists() == false) {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "file[" + filename + "] not found."));
            }

            if (file.isDirectory() == true) {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "file[" + filename + "] is a directory."));
            }

            // The comparison uses canonical paths, in which ".." segments are resolved, for both
            // the upload directory and the requested file. It runs after the existence checks, so
            // a missing path reports "not found" first.
            if (LicenseInfo.isSafeSubPath(new File(directory).getCanonicalPath(), file.getCanonicalPath()) == false) {
                throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, "file[" + filename + "] is not allowed to be retrieved."));
            }

            // The bytes are written without setting a status or content type, so the container
            // defaults apply.
            response.getOutputStream().write(FileUtils.readFileToByteArray(file));
        } catch (ApiException e) {
            logger.error(e);
            this.returnJsonError(response, e);
        } catch (Exception e) {
            // Any other exception is also sent as a 400 error. Its message joins a localized text
            // from the message bundle with the exception's own message.
            this.returnJsonError(response, new ApiException(
                    JsonResult.error(HttpServletResponse.SC_BAD_REQUEST, MessageBundle.getMessage(request.getServletContext(), "FILEUPLOADUNKNOWNERROR") + " - " + e.getLocalizedMessage())));
        }
    }

}
