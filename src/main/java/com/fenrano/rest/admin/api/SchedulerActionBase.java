/*
 * Loads scheduled-job definitions stored as JSON files under the servlet context's tasks
 * configuration folder and prepares them for running. getJobs reads every file in the folder tree,
 * while getJob reads one file named after the job id, and only after isInsideFolder confirms that
 * its canonical path lies under that folder. updateCredentials turns each report credential into
 * an authorization value and stores the password encrypted again. The two working-day helpers read
 * a day count out of a cron string and shift a list of dates by that count.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.CanvasSecurityUtils;
import com.fenrano.WorkingDayUtils;
import com.fenrano.rest.api.MdxQueries;
import com.fenrano.scheduler.pojo.Credential;
import com.fenrano.scheduler.pojo.Report;
import com.fenrano.scheduler.pojo.ScheduledJob;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jodd.util.Base64;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SchedulerActionBase extends PageActionBase {

	private final Logger logger = LogManager.getLogger("SchedulerActionBase");

	/**
	 * Creates the folder if it is absent, then parses every .json file found recursively into a
	 * ScheduledJob. The list and parser are created lazily on the first file, so a folder with no
	 * JSON files returns null rather than an empty list. Read errors escape unchecked through
	 * SneakyThrows.
	 */
	@SneakyThrows
	protected List<ScheduledJob> getJobs() {
		File dir;
		List<ScheduledJob> result = null;
		Gson gson = null;
		Collection<File> files;

		String path = this.request.getServletContext().getRealPath(MdxQueries.tasksConfigPath);

		if (!(dir = new File(path)).exists()) {
			dir.mkdirs();
		}

		files = FileUtils.listFiles(dir, new String[] { "json" }, true);

		for (File file : files) {
			String json;

			gson = (gson == null) ? new GsonBuilder().create() : gson;
			result = (result == null) ? new ArrayList<ScheduledJob>() : result;

			json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);

			result.add(gson.fromJson(json, ScheduledJob.class));

		}

		return result;
	}

	/**
	 * Resolves <folder>/<jobId>.json to a real path and parses it. Null is returned both when the
	 * file does not exist and when the id, for example one like "../x", resolves outside the
	 * folder.
	 */
	@SneakyThrows
	protected ScheduledJob getJob(String jobId) {
		String path; // path on host
		File file;
		ScheduledJob scheduledJob = null; // job details
		GsonBuilder gsonBuilder; // json parser
		Gson gson; // json parser
		String json; // file json

		// get file path
		path = this.request.getServletContext()
				.getRealPath(MdxQueries.tasksConfigPath + "/" + jobId + ".json");

		// get file
		if ((file = new File(path)).exists() && isInsideFolder(file,
				this.request.getServletContext().getRealPath(MdxQueries.tasksConfigPath))) {
			// create json parser
			gsonBuilder = new GsonBuilder();
			gson = gsonBuilder.create();

			// get file content
			json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);

			// parse content
			scheduledJob = gson.fromJson(json, ScheduledJob.class);
		}

		return scheduledJob;
	}

	/**
	 * Canonical paths resolve '..' segments and links before the prefix test. Appending the
	 * separator stops a sibling such as "tasks2" from matching the base "tasks". A null folder
	 * path, which getRealPath can return, yields false.
	 */
	private boolean isInsideFolder(File file, String folderPath) throws IOException {
		if (folderPath == null) {
			return false;
		}
		String base = new File(folderPath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Update credential to be provided to the task runtime
	 * 
	 * @param scheduledJob
	 */
	protected void updateCredentials(ScheduledJob scheduledJob) {

		// Does nothing for a null job or an empty report array, and reports with null or empty
		// credential lists are skipped. Each credential is changed in place.
		if (scheduledJob != null && scheduledJob.getReports() != null
				&& scheduledJob.getReports().length > 0) {
			for (Report report : scheduledJob.getReports()) {
				logger.debug("Credentials found. Checking if authorization header is present.");
				if (report.getCredentials() != null && report.getCredentials().size() > 0) {
					for (Credential c : report.getCredentials()) {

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
								&& c.getPassword().startsWith("@@")) {
							// A password carrying the "@@" prefix is decrypted after the prefix is
							// dropped. The final step of the loop always re-encrypts the plain
							// value with that prefix, so a credential already handled by an
							// earlier call is treated like a new plain one.
							c.setPassword(CanvasSecurityUtils.decrypt(c.getPassword().substring(2)));
						}

						// create encrypted credential
						if (c.getCamNamespace() != null && c.getCamNamespace().trim().length() > 0) {
							useBasicAuth = false;
						}

						// encrypted value
						if (useBasicAuth) {
							c.setEncryptedCredential(
									"Basic " + Base64.encodeToString(c.getUserName().trim() + ":"
											+ c.getPassword().trim()));
						} else {
							c.setEncryptedCredential("CAMNamespace " + Base64.encodeToString(c.getUserName().trim()
									+ ":" + c.getPassword().trim() + ":" + c.getCamNamespace().trim()));
						}

						// replace password field
						c.setPassword("@@" + CanvasSecurityUtils.encrypt(c.getPassword()));
					}
				}
			}

		}

	}

	/**
	 * Apply date adjustment of the date range
	 * 
	 * @param dates
	 * @param targetWorkingDay
	 */
	protected void applyWorkingDateAdjustment(List<Date> dates, int targetWorkingDay) {

		// Each date is replaced in place with what WorkingDayUtils.addWorkingDays returns for that
		// date and count, so the list must support set. One Calendar is reused for every entry,
		// and null or empty lists are left unchanged.
		if (dates != null && dates.size() > 0) {
			Calendar cal = Calendar.getInstance();

			for (int x = 0; x < dates.size(); x++) {
				cal.setTime(dates.get(x));
				dates.set(x, WorkingDayUtils.addWorkingDays(cal, targetWorkingDay));
			}
		}

	}

	/**
	 * Retrieve working days value
	 * 
	 * @param cron
	 *           - cron expression
	 * @return
	 */
	protected int getTargetWorkingDayCount(String cron) {
		String rawValue;
		int result = 0;

		// Reads the number between "[[W" and "]]"; for example, a cron ending in "[[W3]]" gives 3.
		// A null cron or one without "[[" gives 0, and non-numeric text makes Integer.parseInt
		// throw NumberFormatException.
		if (cron != null && cron.indexOf("[[") != -1) {
			rawValue = cron.substring(cron.indexOf("[[W") + 3, cron.indexOf("]]"));
			result = Integer.parseInt(rawValue);
		}

		return result;

	}

}
