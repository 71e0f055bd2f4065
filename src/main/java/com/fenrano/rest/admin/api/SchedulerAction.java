/*
 * Provides REST endpoints under /api/admin/scheduler to list, inspect, save, delete and trigger
 * scheduled jobs, and to preview the upcoming fire times of a cron expression. Each job is kept as
 * its own JSON file, named after the job id, in the folder that MdxQueries.tasksConfigPath maps to
 * through the servlet context, and taskFileFor builds and checks those paths. A changed file
 * reaches the running scheduler only through ScheduleManager.reloadJobs, which delete,
 * updateScheduler and runJob call and save does not. Every handler wraps unexpected exceptions as
 * a 500 result whose text is the localized SCHEDULERERROR message followed directly by the
 * exception message.
 */
package com.fenrano.rest.admin.api;

import com.fenrano.MessageBundle;
import com.fenrano.ScheduleManager;
import com.fenrano.rest.ApiException;
import com.fenrano.rest.Helper;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.rest.api.pojo.NextScheduledJobRequest;
import com.fenrano.scheduler.pojo.ScheduledJob;
import com.fenrano.scheduler.pojo.ScheduledJobStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jodd.madvoc.meta.In;
import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * SchedulerAction
 * - provides rest api access to allow you create jobs that run on the server
 */
@MadvocAction("/api/admin/scheduler")
public class SchedulerAction extends SchedulerActionBase {

    //logger for catching exceptions
    private final Logger logger = LogManager.getLogger("SchedulerAction");

    @RestAction(value = "#", method = "GET")
    public JsonResult list() {
        try {
            // The job list comes from the inherited getJobs and is serialized to UTF-8 JSON bytes.
            return JsonResult.success(Helper.buildGson().toJson(getJobs()).getBytes(StandardCharsets.UTF_8));
        } catch (final Exception e) {
            logger.error("Unable to get scheduler info [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "SCHEDULERERROR") + e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "active", method = "GET")
    public JsonResult listActiveJobs() {
        try {
            // Unlike list, this reports statuses held by ScheduleManager, not the contents of the
            // job files.
            return JsonResult.success(Helper.buildGson().toJson(ScheduleManager.getJobStatuses(request.getServletContext())).getBytes(StandardCharsets.UTF_8));
        } catch (final Exception e) {
            logger.error("Unable to get scheduler info [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "SCHEDULERERROR") + e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "${jobId}", method = "GET")
    public JsonResult jobDetail(@In String jobId) {
        try {
            return JsonResult.success(Helper.buildGson().toJson(getJob(jobId)).getBytes(StandardCharsets.UTF_8));
        } catch (final Exception e) {
            logger.error("Unable to get scheduler info [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "SCHEDULERERROR") + e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "${jobId}/status", method = "GET")
    public JsonResult jobStatus(@In String jobId) {
        try {
            // The status object starts out holding only the id, and updateRunningStatus then fills
            // it in place before it is serialized.
            ScheduledJobStatus scheduledJobStatus = new ScheduledJobStatus(jobId);
            ScheduleManager.updateRunningStatus(request.getServletContext(), scheduledJobStatus);
            return JsonResult.success(Helper.buildGson().toJson(scheduledJobStatus).getBytes(StandardCharsets.UTF_8));
        } catch (final Exception e) {
            logger.error("Unable to get scheduler status [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "SCHEDULERERROR") + e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "${jobId}/delete", method = "POST")
    public JsonResult delete(@In String jobId) {
        try {
            final String taskFile = request.getServletContext().getRealPath(MdxQueries.tasksConfigPath);
            // taskFileFor answers a 400 for an id that would resolve outside the tasks folder, so
            // nothing outside that folder can be deleted.
            final File desiredFile = taskFileFor(taskFile, jobId);
            // File.delete returns false when the file is missing or cannot be removed, and both
            // cases give a 400 instead of a 500.
            if (!desiredFile.delete()) {
                throw new ApiException(JsonResult.error(400, "Error deleting file: " + taskFile + "/" + jobId + ".json"));
            }

            // The reload runs only after the file is gone, so the scheduler drops the deleted job.
            ScheduleManager.reloadJobs(request.getServletContext());

            return JsonResult.success();
        } catch (final ApiException e) {
            throw e;
        } catch (final Exception e) {
            logger.error("Unable to delete scheduler info [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "SCHEDULERERROR") + e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "#", method = "POST")
    public JsonResult save() {
        try {
            final ScheduledJob scheduledJob = body(ScheduledJob.class);
            final String taskFile = request.getServletContext().getRealPath(MdxQueries.tasksConfigPath);
            // The file name comes from the id inside the posted job, so saving a job whose id
            // already exists replaces that job's file.
            final File desiredFile = taskFileFor(taskFile, scheduledJob.getId());
            if (!desiredFile.exists()) {
                desiredFile.createNewFile();
            }

            //this updates the password when it has changed
            updateCredentials(scheduledJob);

            // Pretty-printed JSON replaces the whole file content; the live schedule does not
            // change until a later reload, for example through the update endpoint.
            FileUtils.writeStringToFile(desiredFile, Helper.buildPrettyGson().toJson(scheduledJob), StandardCharsets.UTF_8);
            return JsonResult.success();
        } catch (final Exception e) {
            logger.error("Unable to update scheduler info [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "SCHEDULERERROR") + e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "next", method = "POST")
    public JsonResult nextScheduledRun() {
        try {
            final NextScheduledJobRequest nextScheduledJobRequest = body(NextScheduledJobRequest.class);

            final CronTriggerImpl cron = new CronTriggerImpl();
            // An invalid Quartz cron expression throws ParseException here, which the first catch
            // turns into a 400.
            cron.setCronExpression(nextScheduledJobRequest.getCron());

            final List<Date> dates = new ArrayList<>();
            // The preview starts at the first fire time strictly after the current moment.
            Date date = cron.getFireTimeAfter(new Date());
            // noinspection ConstantConditions
            dates.add(date);
            // The first date is already in the list, so the loop starts at 1; a count of 3 gives
            // three dates, each the next fire time after the one before, and a count of 0 or 1
            // still gives one date.
            for (int i = 1; i < nextScheduledJobRequest.getCount(); i++) {
                date = cron.getFireTimeAfter(date);
                dates.add(date);
            }

            // A positive count switches on the working-day handling below, and zero or less leaves
            // the raw Quartz fire times.
            final int targetWorkingDayCount = getTargetWorkingDayCount(nextScheduledJobRequest.getCron()); // if the cron works on a working day of month
            if (targetWorkingDayCount > 0) {
                // if the first trigger on the list is in a different month than current month, shift the list 1 trigger back.
                // first trigger article = the 1st day of current month
                // remove the last trigger article
                final int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
                // With the date 20 March and a first fire time of 2 April 09:00, the months
                // differ, so the calendar goes back to 2 March 09:00 and then to 1 March 09:00,
                // keeping the time of day.
                final Calendar firstTriggeredCal = Calendar.getInstance();
                firstTriggeredCal.setTime(dates.get(0));
                if (currentMonth != firstTriggeredCal.get(Calendar.MONTH)) {
                    firstTriggeredCal.add(Calendar.MONTH, -1);
                    firstTriggeredCal.set(Calendar.DATE, 1);
                    // Putting the first day of the current month at the front and dropping the
                    // last entry keeps the list the size that was requested.
                    dates.add(0, firstTriggeredCal.getTime()); // add 1st day of current month at 1st pos
                    dates.remove(dates.size() - 1); // and remove last trigger time
                }
                //apply the working date for each trigger
                applyWorkingDateAdjustment(dates, targetWorkingDayCount);
            }

            return JsonResult.success(Helper.buildGson().toJson(dates).getBytes(StandardCharsets.UTF_8));
        } catch (ParseException pe) {
            // Cron parse errors return the parser's own message with status 400 rather than the
            // generic scheduler message.
            logger.error("next schedule retrieval error", pe);
            throw new ApiException(JsonResult.error(400, pe.getLocalizedMessage()));
        } catch (final Exception e) {
            logger.error("Unable to get next scheduler info [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "SCHEDULERERROR") + e.getLocalizedMessage()));
        }
    }

    @SuppressWarnings("Duplicates")
    @RestAction(value = "update", method = "POST")
    public JsonResult updateScheduler() {
        try {
            final AppSetting appSetting = AppSetting.open(request.getServletContext());
            // Jobs are not reloaded at all while the SMTP server setting is empty, and the caller
            // gets a 400.
            if (StringUtils.isEmpty(appSetting.getSmtpServer())) {
                throw new ApiException(JsonResult.error(400, "SMTP settings must be set in the WEB-INF\\config\\settings.json to run scheduled jobs"));
            }

            // Refresh job schedules
            logger.debug("Saving and re-updating job schedules");

            ScheduleManager.reloadJobs(request.getServletContext());

            // The success body is the JSON encoding of an empty string.
            return JsonResult.success(Helper.buildGson().toJson("").getBytes(StandardCharsets.UTF_8));
        } catch (ApiException apie) {
            throw apie;
        } catch (final Exception e) {
            logger.error("Unable to get next scheduler info [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "SCHEDULERERROR") + e.getLocalizedMessage()));
        }
    }

    @RestAction(value = "${jobId}/run", method = "GET")
    public JsonResult runJob(@In String jobId) {
        try {
            // Reloading first registers jobs that save wrote but that no reload has picked up yet,
            // so they can be triggered.
            ScheduleManager.reloadJobs(request.getServletContext());

            final ScheduledJob job = getJob(jobId);
            // The key passed to the scheduler is the job id, then "--", then the id of the job's
            // first trigger, for example "daily--t1"; a job with no triggers fails here and gets a
            // 500.
            final String jobid = jobId + "--" + job.getTriggers().get(0).getId();

            logger.debug("jobId to execute: " + jobid);
            ScheduleManager.triggerJob(request.getServletContext(),jobid);

            return JsonResult.success();
        } catch (final Exception e) {
            logger.error("Unable to get scheduler info [" + e.getLocalizedMessage() + "]", e);
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(request.getServletContext(), "SCHEDULERERROR") + e.getLocalizedMessage()));
        }
    }

    /**
     * Both paths are canonicalized, and Path.startsWith compares whole name elements, so an id
     * such as "../settings" or a sibling folder such as "tasks2" beside "tasks" is rejected with a
     * 400; the file returned is the path before canonicalization.
     */
    private File taskFileFor(final String taskFolder, final String jobId) throws IOException {
        final File file = new File(taskFolder + "/" + jobId + ".json");
        final File base = new File(taskFolder).getCanonicalFile();
        if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new ApiException(JsonResult.error(400, "Invalid job id: " + jobId));
        }
        return file;
    }
}
