/*
 * Reads task run configurations kept as JSON files under the tasks configuration folder and
 * prepares their credentials. getTaskList parses every file in the folder tree. getTaskDetail
 * parses one file named by task id after isInsideFolder checks that its canonical path is under
 * the folder. updateCredentials builds an authorization value for each credential and stores the
 * password encrypted again.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.CanvasSecurityUtils;
import com.fenrano.rest.api.ActionBase;
import com.fenrano.rest.api.MdxQueries;
import com.fenrano.scheduler.pojo.Credential;
import com.fenrano.scheduler.pojo.TaskRunConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jodd.util.Base64;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 
 * Base action for task detail actions
 *
 */
public class TaskDetailActionBase extends ActionBase {

	private final Logger logger = LogManager.getLogger("TaskDetailActionBase");

	/**
	 * Creates the folder when it is missing and parses every .json file found recursively. The
	 * list is created only when a first file is read, so a folder with no JSON files returns null.
	 * Read errors escape unchecked through SneakyThrows.
	 */
	@SneakyThrows
	protected List<TaskRunConfig> getTaskList() {
		File dir;
		List<TaskRunConfig> result = null;
		Gson gson = null;
		Collection<File> files;

		String path = request.getServletContext().getRealPath(MdxQueries.tasksConfigPath);

		if (!(dir = new File(path)).exists()) {
			dir.mkdirs();
		}

		files = FileUtils.listFiles(dir, new String[] { "json" }, true);

		for (File file : files) {
			String json;

			gson = (gson == null) ? new GsonBuilder().create() : gson;
			result = (result == null) ? new ArrayList<TaskRunConfig>() : result;

			json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);

			result.add(gson.fromJson(json, TaskRunConfig.class));

		}

		return result;
	}

	/**
	 * Returns null when <folder>/<taskId>.json does not exist or when its canonical path falls
	 * outside the folder, for example for an id containing "..". The result is logged in both
	 * cases.
	 */
	@SneakyThrows
	protected TaskRunConfig getTaskDetail(String taskId) {
		String path; // path on host
		File file;
		TaskRunConfig runConfig = null; // task details
		GsonBuilder gsonBuilder; // json parser
		Gson gson; // json parser
		String json; // file json

		// get file path
		path = request.getServletContext()
				.getRealPath(MdxQueries.tasksConfigPath + "/" + taskId + ".json");

		// get file
		if ((file = new File(path)).exists() && isInsideFolder(file,
				request.getServletContext().getRealPath(MdxQueries.tasksConfigPath))) {
			// create json parser
			gsonBuilder = new GsonBuilder();
			gson = gsonBuilder.create();

			// get file content
			json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);

			// parse content
			runConfig = gson.fromJson(json, TaskRunConfig.class);
		}

		logger.debug("Retrieved task: " + runConfig);
		return runConfig;
	}

	/**
	 * Canonical paths resolve '..' segments and links before the prefix test. Appending the
	 * separator stops a sibling folder whose name begins with the base name from matching. A null
	 * folder path returns false.
	 */
	private boolean isInsideFolder(File file, String folderPath) throws IOException {
		if (folderPath == null) {
			return false;
		}
		String base = new File(folderPath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	protected void updateCredentials(TaskRunConfig taskRunConfig) {

		// A null config or an empty credential list is left untouched; otherwise each credential
		// is changed in place.
		if (taskRunConfig != null && taskRunConfig.getCredentials() != null
				&& !taskRunConfig.getCredentials().isEmpty()) {
			for (Credential c : taskRunConfig.getCredentials()) {
				// basic authentication unless a CAM namespace is given
				boolean useBasicAuth = true;

				// username field
				if (c.getUserName() == null) {
					c.setUserName("");
				}

				// password - decrypt value
				if (c.getPassword() == null) {
					c.setPassword("");
				} else if (c.getPassword() != null && c.getPassword().length() > 0
						&& c.getPassword().startsWith(MdxQueries.passwordPrefix)) {
					// A password starting with MdxQueries.passwordPrefix is decrypted after its
					// first two characters are dropped. The last step always re-encrypts the plain
					// value with that prefix, so the stored form stays prefixed after every call.
					c.setPassword(CanvasSecurityUtils.decrypt(c.getPassword().substring(2)));
				}

				// create encrypted credential
				if (c.getCamNamespace() != null && c.getCamNamespace().trim().length() > 0) {
					useBasicAuth = false;
				}

				// encrypted value
				if (useBasicAuth) {
					// Without a namespace, user "ann" and password "pw" give "Basic " plus the
					// Base64 of "ann:pw". With namespace "ns" the value is "CAMNamespace " plus
					// the Base64 of "ann:pw:ns". Values are trimmed only inside the encoded text.
					c.setEncryptedCredential("Basic " + Base64
							.encodeToString(c.getUserName().trim() + ":" + c.getPassword().trim()));
				} else {
					c.setEncryptedCredential("CAMNamespace "
							+ Base64.encodeToString(c.getUserName().trim() + ":" + c.getPassword().trim() + ":"
									+ c.getCamNamespace().trim()));
				}

				// replace password field
				c.setPassword(MdxQueries.passwordPrefix + CanvasSecurityUtils.encrypt(c.getPassword()));
			}

		}

	}

}
