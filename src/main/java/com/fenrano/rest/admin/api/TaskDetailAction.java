/*
 * Exposes REST endpoints for stored scheduler tasks: list, read, status, delete, run and save.
 * Each task is a JSON file named after its id in the tasks folder, found through the servlet
 * context's real path; reads use the inherited getTaskList and getTaskDetail, while status and
 * runs go through ScheduleManager. Saving and running both reload the scheduler's jobs, so the
 * latest saved file takes effect before a run. Each handler logs a failure and rethrows it as an
 * ApiException with status 500, a localized message and the error text.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.ScheduleManager;
import com.fenrano.WorkingDayUtils;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.TaskRunResponse;
import com.fenrano.scheduler.pojo.ScheduledJobStatus;
import com.fenrano.scheduler.pojo.TaskRunConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.JobPersistenceException;

@MadvocAction("/api/admin/tasks")
public class TaskDetailAction extends TaskDetailActionBase {

	private final Logger logger = LogManager.getLogger("TaskDetailAction");

	//Retrieve the list of available tasks
	@SneakyThrows
	@RestAction(value="#", method="GET")
	public JsonResult getTasks() {
		try {
			// The task list is serialized with the shared Gson builder and returned as UTF-8
			// bytes.
			return JsonResult.success(Helper.buildGson().toJson(getTaskList()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.error("Unable to retrieve tasks ["+e.getLocalizedMessage()+"]", e);
			throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "TASKRETRIEVALERROR")+e.getLocalizedMessage()));
		}
	}
	//Retrieve the details of a specific task
	@SneakyThrows
	@RestAction(value="${taskId}", method="GET")
	public JsonResult getTask(@In String taskId) {
		try {
			return JsonResult.success(Helper.buildGson().toJson(getTaskDetail(taskId)).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.error("Unable to retrieve task ["+e.getLocalizedMessage()+"]", e);
			throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "TASKRETRIEVALERROR")+e.getLocalizedMessage()));
		}
	}
	//Get the status of a job
	@SneakyThrows
	@RestAction(value="${taskId}/status", method="GET")
	public JsonResult jobStatus(@In String taskId) {
		try {
			// The status starts with only the task id; ScheduleManager fills in the running state
			// before it is serialized.
			ScheduledJobStatus status = new ScheduledJobStatus(taskId);
			ScheduleManager.updateRunningStatus(request.getServletContext(), status);
			return JsonResult.success(Helper.buildGson().toJson(status).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.error("Unable to get scheduler status ["+e.getLocalizedMessage()+"]", e);
			throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "SCHEDULERERROR")+e.getLocalizedMessage()));
		}
	}
	//Delete a task
	@SneakyThrows
	@RestAction(value="${taskId}/delete", method="POST")
	public JsonResult delete(@In String taskId) {
		try {
			// resolveTaskFile rejects ids whose file would land outside the tasks folder.
			String path = request.getServletContext().getRealPath(MdxQueries.tasksConfigPath);
			File f = resolveTaskFile(path, taskId);
			// File.delete reports failure by returning false rather than throwing, for example
			// when the file is absent, so that case is raised explicitly.
			if (!f.delete()) {
				throw new ApiException(JsonResult.error(400, "Error deleting file: "+path+"/"+taskId+".json"));
			} else {
				return JsonResult.success();
			}
		} catch (Exception e) {
			logger.error("Unable to delete task ["+e.getLocalizedMessage()+"]", e);
			throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "TASKDELETEERROR")+e.getLocalizedMessage()));
		}
	}
	//Execute the requested task
	@SneakyThrows
	@RestAction(value="${taskId}/run", method="POST")
	public JsonResult runTask(@In String taskId) {
		try {
			//Reload the jobs so that the most recent changes are applied
			ScheduleManager.reloadJobs(request.getServletContext());
			TaskRunResponse response = new TaskRunResponse();
			TaskRunConfig configFile = getTaskDetail(taskId);
			String jobId = null;
			boolean refire = false;
			try {
				// A task with triggers fires the job of its first trigger, whose id joins task id
				// and trigger id with '--': task daily with trigger t1 gives daily--t1.
				if (configFile.getTriggers()!=null && !configFile.getTriggers().isEmpty()) {
					jobId = taskId+"--"+configFile.getTriggers().get(0).getId();
					ScheduleManager.triggerJob(request.getServletContext(), jobId);
				} else {
					logger.debug("No triggers attached to this job. Refiring one time.");
					refire = true;
				}
			}catch (JobPersistenceException jpe) {
				// A JobPersistenceException from triggering is handled like a task without
				// triggers.
				logger.debug("Non Active Job, Refiring Once", jpe);
				refire = true;
			}
			
			// The fallback schedules the task as a new job and marks the response inactive; the
			// returned id comes from scheduleNewJob here and from the trigger otherwise.
			if (refire) {
				jobId = ScheduleManager.scheduleNewJob(request.getServletContext(), configFile);
				response.setActive(false);
			}
			response.setJobRunId(jobId);
			return JsonResult.success(Helper.buildGson().toJson(response).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.error("Unable to run task ["+e.getLocalizedMessage()+"]", e);
			throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "TASKRUNERROR")+e.getLocalizedMessage()));
		}
	}
	//Save a new or update an existing task
	@SneakyThrows
	@RestAction(value="#", method="POST")
	public JsonResult saveTask() {
		try {
			// The posted body is the complete task definition and replaces any existing file for
			// the same id.
			TaskRunConfig configFile = body(TaskRunConfig.class);

			String path = request.getServletContext().getRealPath(MdxQueries.tasksConfigPath);
			logger.debug("Saved As: "+path+"/"+configFile.getId()+".json");
			File folder = new File(path);
			// The folder is created on first save, and the file is created if missing before it is
			// written.
			if(!folder.exists()) {
				folder.mkdirs();
			}
			File f = resolveTaskFile(path, configFile.getId());
			if(!f.exists()) {
				f.createNewFile();
			}
			// Credentials pass through the inherited updateCredentials before serialization, so
			// the file and the debug log hold the config as that call leaves it.
			this.updateCredentials(configFile);
			// dateCreated is kept from the body when present and set only when absent, while
			// dateUpdated is refreshed on every save.
			if (configFile.getDateCreated() == null) {
				configFile.setDateCreated(WorkingDayUtils.currentDateString());
			}
			configFile.setDateUpdated(WorkingDayUtils.currentDateString());
			FileUtils.writeStringToFile(f, Helper.buildPrettyGson().toJson(configFile), StandardCharsets.UTF_8);
			if (logger.isDebugEnabled()) {
				logger.debug("======== Task File Content Saved - START ========");
				logger.debug(Helper.buildPrettyGson().toJson(configFile));
				logger.debug("======== Task File Content Saved - END ========");
			}
			//Reload the jobs to ensure the latest updates are included
			ScheduleManager.reloadJobs(request.getServletContext());
			return JsonResult.success();
		} catch (Exception e) {
			logger.error("Unable to save task ["+e.getLocalizedMessage()+"]", e);
			throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "TASKRETRIEVALERROR")+e.getLocalizedMessage()));
		}
	}

	/**
	 * Canonicalizes the folder and the target so '..' segments and symbolic links are resolved
	 * before comparing; an id such as '../other' lands outside the folder and is rejected, as is
	 * any id whose file resolves to the folder itself. The returned File keeps the uncanonicalized
	 * path.
	 */
	private File resolveTaskFile(String path, String taskId) throws IOException {
		Path base = new File(path).getCanonicalFile().toPath();
		File f = new File(path+"/"+taskId+".json");
		Path target = f.getCanonicalFile().toPath();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IllegalArgumentException("Invalid task id: "+taskId);
		}
		return f;
	}

}
