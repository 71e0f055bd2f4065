/*
 * Stores the parts of a multipart POST as files under the application's upload folder, in a
 * subfolder named by the last segment of the request URI, and answers with a JSON list describing
 * them. That segment must match one of the caller's proxy user sessions, or the request is refused
 * as unauthorized. An optional save request kept in the HTTP session adds a further subfolder to
 * both the disk path and the stored path. Each part gets a random or retained file name and must
 * resolve inside both the application root and the instance folder before it is copied. The first
 * failure answers with a JSON error and stops.
 */
package com.fenrano.servlets;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.HttpProxySession;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.FileAction;
import com.fenrano.rest.api.pojo.AppFileUpload;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.FileUploadParameterSaveRequest;
import com.fenrano.MessageBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WebServlet("/api/file/upload/*")
public class FileUploadServlet extends BaseServlet {

	private final Logger logger = LogManager.getLogger(FileUploadServlet.class.getSimpleName());
	private final String servletBasepath = "/api/file/upload/";

	private static final long serialVersionUID = 1L;

	/**
	 * True when the file path starts with the folder path plus a separator. The added separator
	 * stops a sibling such as "/app/upload2/x" from passing for folder "/app/upload". Both
	 * arguments are expected to be canonical.
	 */
	private static boolean isInsideFolder(String folderCanonicalPath, String fileCanonicalPath) {
		String prefix = folderCanonicalPath.endsWith(File.separator) ? folderCanonicalPath
				: folderCanonicalPath + File.separator;
		return fileCanonicalPath.startsWith(prefix);
	}

	/**
	 * Appends the save request's cleaned internal instance path and a trailing "/" when the raw
	 * path is non-blank. With a null request or a blank path, the input comes back unchanged. The
	 * same call is made on the absolute location and on the relative one, so the stored path
	 * matches where the file lands.
	 */
	private String appendAdditionalPathProvided(FileUploadParameterSaveRequest parameterSaveRequest, String currentPath) {
		if (parameterSaveRequest != null) {
			if (parameterSaveRequest.getInternalInstancePath() != null
					&& parameterSaveRequest.getInternalInstancePath().trim().length() > 0) {
				String cleanedInternalInstancePath = parameterSaveRequest.getCleanedInternalInstancePath();
				currentPath = currentPath + cleanedInternalInstancePath + "/";
			}
		}
		return currentPath;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String requestPath = request.getRequestURI();
		String retainFilename = request.getParameter("retain-name");

		// Boolean.valueOf is true only for "true" in any letter case; a missing or other value
		// keeps the generated name.
		boolean retainName = false;
		if (Boolean.valueOf(retainFilename)) {
			retainName = true;
		}

		logger.debug("requestPath: " + requestPath + ", Retain Name: " + retainName);

		// Set to 1 once any part is copied. It stays 0 for non-multipart requests and for bodies
		// with no parts, and both cases end in the final error.
		int filesUploaded = 0;
		List<AppFileUpload> files = null;
		HttpProxySession session = null;

		if (ServletFileUpload.isMultipartContent(request)) {
			files = new ArrayList<AppFileUpload>();
			try {
				session = HttpProxySession.getSession(request);
				// Takes everything after the mapping's base path, e.g.
				// "/ctx/api/file/upload/sales" gives "sales".
				String instance = requestPath
						.substring(requestPath.indexOf(servletBasepath) + servletBasepath.length());
				if (session.getUserSessions().get(instance) != null) {

					FileUploadParameterSaveRequest uploadParameterSaveRequest = null;
					if (request.getSession(false).getAttribute(FileAction.FILE_UPLOAD_PARAMETER_KEY) != null) {
						uploadParameterSaveRequest = (FileUploadParameterSaveRequest) request.getSession(false)
								.getAttribute(FileAction.FILE_UPLOAD_PARAMETER_KEY);
					}

					ServletFileUpload upload = new ServletFileUpload();
					FileItemIterator iterator = upload.getItemIterator(request);
					String appRealPath = request.getServletContext().getRealPath("/");
					String appCanonicalPath = new File(appRealPath).getCanonicalPath();
					while (iterator.hasNext()) {
						AppFileUpload app = new AppFileUpload();
						FileItemStream item = iterator.next();
						String filename = item.getName();

						AppSetting appInfo = AppSetting.open(request.getServletContext());

						String fileUploadDirRelativePath = appInfo.getFileUploadDirRelativePath();
						// Ensures one trailing separator so that joining the instance name yields
						// a folder path, e.g. "uploads" becomes "uploads/" and then
						// "uploads/sales/".
						if (fileUploadDirRelativePath.charAt(fileUploadDirRelativePath.length() - 1) != '/'
								&& fileUploadDirRelativePath.charAt(fileUploadDirRelativePath.length() - 1) != '\\') {
							fileUploadDirRelativePath = fileUploadDirRelativePath + "/";
						}

						String saveLocation = fileUploadDirRelativePath + instance + "/";

						String targetSaveLocation = appendAdditionalPathProvided(uploadParameterSaveRequest,
								appRealPath + saveLocation);
						String appSaveLocation = appendAdditionalPathProvided(uploadParameterSaveRequest, saveLocation);

						// Generate Random File Name...
						String uploadFilename = filename;
						String tmpFileName = UUID.randomUUID().toString();
						try {
							if (retainName) {
								tmpFileName = uploadFilename;
							} else {
								// Keeps only the extension of the client's name, so "report.xlsx"
								// becomes "<uuid>.xlsx". A name with no dot makes lastIndexOf
								// return -1 and substring throw, so the catch below builds
								// "<uuid>__c__README" instead.
								tmpFileName = tmpFileName + uploadFilename.substring(uploadFilename.lastIndexOf("."));
							}
						} catch (Exception e) {
							logger.error("Unknown file format", e);
							tmpFileName = tmpFileName + "__c__" + uploadFilename;
						}

						app.setInstance(instance);
						app.setName(uploadFilename);
						app.setPath(appSaveLocation + tmpFileName);

						File uploadedFile = new File(targetSaveLocation + tmpFileName);

						// The target file must stay inside the instance's upload folder
						String currentFileCanonicalPath = uploadedFile.getCanonicalPath();
						// Canonical paths resolve ".." and links, so a name like "../../x" from
						// the client or from the save request is caught here. It is answered with
						// 400 through the ApiException handler.
						String instanceDirCanonicalPath = new File(appRealPath + saveLocation).getCanonicalPath();
						if (!isInsideFolder(appCanonicalPath, currentFileCanonicalPath)
								|| !isInsideFolder(instanceDirCanonicalPath, currentFileCanonicalPath)) {
							throw new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
									MessageBundle.getMessage(request.getServletContext(), "FILEUPLOADINVALIDSAVELOCATION")));
						}

						// A retained name can match an earlier upload; the old file is removed so
						// the new copy replaces it, while a directory of that name is left alone.
						if (uploadedFile.exists() && !uploadedFile.isDirectory()) {
							uploadedFile.delete();
							logger.warn("THIS EXISTING FILE IS NOW DELETED: " + uploadedFile.getAbsolutePath());
						}

						File appFolder = new File(targetSaveLocation);
						// mkdirs also returns false when the folder already exists, which is the
						// usual case after the first upload, so false is only logged.
						boolean createdFile = appFolder.mkdirs();
						if (!createdFile) {
							logger.debug(
									"there were other directories created with this: " + targetSaveLocation + tmpFileName);
						}
						try {
							try (InputStream is = item.openStream()) {
								try (OutputStream out = new FileOutputStream(targetSaveLocation + tmpFileName)) {
									IOUtils.copy(is, out);
									files.add(app);

									filesUploaded = 1;
								}
							}

						} catch (Exception ex) {
							// Answers at once; parts copied earlier in this request stay on disk
							// but are not reported.
							logger.error(ex);
							returnJsonError(response, new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
									MessageBundle.getMessage(request.getServletContext(), "FILEUPLOADCOPYERROR"))));
							return;
						}

						try {
							// Wrapped so that a failure reading the user name for this log line
							// cannot turn an upload that was already written into an error.
							logger.debug("file upload - " + session.getUserSessions().get(instance).getUserName() + "|" + filename + "|" + tmpFileName);
						} catch (Exception ex) {
							logger.error("Unable to write to upload info to log file", ex);
						}
					}
				} else {
					throw new ApiException(
							JsonResult.error(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized"));
				}

			} catch (FileUploadException t) {
				logger.error(t);
				returnJsonError(response, new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
						MessageBundle.getMessage(request.getServletContext(), "FILEUPLOADUNKNOWNERROR"))));
				return;
			} catch (ApiException ex) {
				logger.error(ex);
				returnJsonError(response, ex);
				return;
			} catch (Exception ex) {
				// Any other failure still answers 400, with the exception's localized message
				// appended to the bundle text.
				returnJsonError(response,
						new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
								MessageBundle.getMessage(request.getServletContext(),
										"FILEUPLOADUNKNOWNERROR") + " - " + ex.getLocalizedMessage())));
				return;
			}

		}

		// Only reached when no error was answered above, so every item listed was copied.
		if (filesUploaded != 0) {
			returnJsonSuccess(response, files);
		} else {
			returnJsonError(response,
					new ApiException(JsonResult.error(HttpServletResponse.SC_BAD_REQUEST,
							MessageBundle.getMessage(request.getServletContext(), "FILEUPLOADUNKNOWNERROR"))));
		}
	}

}
