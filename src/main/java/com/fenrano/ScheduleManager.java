/*
 * Wraps the Quartz scheduler kept in the servlet context to run, list and reload report jobs.
 * reloadJobs clears every job, reads task configurations from JSON files and hands each active one
 * to scheduleConfigTriggers. That method registers one cron job per trigger with a cron and, where
 * a workday target is set, a one-off run for the current month. Every job runs ReportPrintJob with
 * the servlet context and its configuration in the job data map. Each public method fetches the
 * factory from the context again, so it must be stored under that attribute before any call.
 */
package com.fenrano;

import com.fenrano.rest.api.MdxQueries;
import com.fenrano.rest.api.pojo.AppSetting;
import com.fenrano.scheduler.pojo.ScheduledJobStatus;
import com.fenrano.scheduler.pojo.TaskItem;
import com.fenrano.scheduler.pojo.TaskReportExecutable;
import com.fenrano.scheduler.pojo.TaskRunConfig;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.CronTriggerImpl;

public final class ScheduleManager {

	private final static Logger log = LogManager.getLogger("ScheduleManager");

	public static void triggerJob(final ServletContext context, final String name) throws SchedulerException {
		// If no factory is stored under this attribute, the cast yields null and getScheduler
		// throws NullPointerException.
		final StdSchedulerFactory factory = (StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
		final Scheduler scheduler = factory.getScheduler();

		// The key uses only the name, so it addresses a job in Quartz's default group, which holds
		// every job built here since none sets a group.
		scheduler.triggerJob(new JobKey(name));
	}
	
	
	
	public static String scheduleNewJob(final ServletContext context, final TaskRunConfig config) throws SchedulerException {
		// The random UUID names both the job and its trigger and is returned so the caller can
		// find the job later.
		final String jobKey = UUID.randomUUID().toString(); 
		final JobDataMap dataMap = new JobDataMap();
		dataMap.put("context", context);
		dataMap.put("job", config);
		
		final JobDetail job = JobBuilder.newJob(ReportPrintJob.class)
				.withIdentity(jobKey)
				.usingJobData(dataMap)
		        .build();
		// startNow with no schedule gives a single immediate run.
		final Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity(jobKey)
				.startNow()
				.build();
		
		final StdSchedulerFactory factory = (StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
		final Scheduler scheduler = factory.getScheduler();

		scheduler.scheduleJob(job, trigger);
		return jobKey;
	}

	public static List<ScheduledJobStatus> getJobStatuses(final ServletContext context) throws SchedulerException {
		final StdSchedulerFactory factory = (StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
		final Scheduler scheduler = factory.getScheduler();
		final List<ScheduledJobStatus> statuses = new ArrayList<ScheduledJobStatus>();
		
		for (String groupName : scheduler.getJobGroupNames()) {
			for(JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
				final String jobName = key.getName();
				final String group = key.getGroup();
				// One status entry is made per trigger: a job with two triggers appears twice, and
				// a job with no trigger does not appear at all.
				for (Trigger trigger : scheduler.getTriggersOfJob(key)) {
					final Date nextFireTime = trigger.getNextFireTime();
					ScheduledJobStatus js = new ScheduledJobStatus(jobName);
					js.setNextFireTime(nextFireTime);
					js.setGroup(group);
					statuses.add(js);
				}
			}
		}
		return statuses;
	}

	public static void updateRunningStatus(final ServletContext context, final ScheduledJobStatus js) throws SchedulerException {
		final StdSchedulerFactory factory = (StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
		final Scheduler scheduler = factory.getScheduler();
		
		List<JobExecutionContext> runningJobs = scheduler.getCurrentlyExecutingJobs();
		for(JobExecutionContext runningJobExecutionContext : runningJobs) {
			final String jobName = runningJobExecutionContext.getJobDetail().getKey().getName();
			// Matches by substring, so a config id finds every job named from it; for example, id
			// abc matches abc--t1 and abc--t2. If several are running, the last one's times win.
			int idx = jobName.indexOf(js.getJobId());
			if(idx != -1) {
				js.setFireTime(runningJobExecutionContext.getFireTime());
				js.setNextFireTime(runningJobExecutionContext.getNextFireTime());
				js.setPreviousFireTime(runningJobExecutionContext.getPreviousFireTime());
				js.setRunning(true);
			}
		}
	}
	
	public static void reloadJobs(final ServletContext context) {
		final StdSchedulerFactory factory = (StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
		Scheduler scheduler;

		try {
			scheduler = factory.getScheduler();
		} catch (SchedulerException e3) {
			log.error("Unable to get scheduler", e3);
			return;
		}

		// Delete existing jobs so that we don't have duplicates
		try {
			for(String groupName : scheduler.getJobGroupNames()) {
				log.info("Group: " + groupName);
				for(JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
					// deleteJob also removes the job's triggers, so a reload starts from an empty
					// scheduler; jobs started through scheduleNewJob are deleted too.
					scheduler.deleteJob(key);
					log.debug("Group: " + groupName + ", Deleted Job: " + key);
				}
			}
		} catch (SchedulerException e2) {
			log.error("Unable to delete scheduled jobs", e2);
			// If deletion fails partway, nothing is reloaded and the jobs not yet deleted stay as
			// they were.
			return;
		}

		final AppSetting setting = AppSetting.open(context);
		// This check runs after deletion, so without an SMTP server the scheduler is left with no
		// jobs.
		if (StringUtils.isEmpty(setting.getSmtpServer())) {
			log.warn("SMTP settings must be set in the WEB-INF\\config\\settings.json to run scheduled jobs");
			return;
		}
		final List<TaskRunConfig> cfgs = new ArrayList<TaskRunConfig>();
		TaskRunConfig config;
		String tasksPath;

		try {
			tasksPath = context.getRealPath(MdxQueries.tasksConfigPath);
			final File tasksDir = new File(tasksPath);
			
			// A missing tasks directory loads nothing, and the loop below then schedules nothing.
			if(tasksDir.exists()) {
				String content = "";
				final Gson gson = new Gson();
				
				// Scan JSON files in the folder
				String[] extensions = new String[]{ "json" };
				boolean recursive = true;
			    // Subdirectories are searched too, and only files ending in .json are read.
			    Iterator<File> fileIterator = FileUtils.listFiles(tasksDir, extensions, recursive).iterator();
			    while(fileIterator.hasNext()) {
			    	final File file = fileIterator.next();
			    	// A file that cannot be read is logged, and the other files are still loaded
			    	try {
				    	log.debug("Job File found: " + file.getName());
				    	// The sample file is loaded only in demo mode, and only after its
				    	// placeholder addresses have been replaced.
				    	if (file.getName().equals("example.json")) {
							if (setting.isDemo()) {
					    		content = FileUtils.readFileToString(file);
								config = gson.fromJson(content, TaskRunConfig.class);
								boolean isOk = true;

								if (config.getTasks() != null && config.getTasks().size() > 0) {
									for (TaskItem ti : config.getTasks()) {
										// A task with a null type throws here; the per-file catch
										// logs it and skips this file.
										if (ti.getType().equalsIgnoreCase("report")) {
											TaskReportExecutable tre = ti;
											if (tre.getEmail() != null) {
												String placeholderAddress = "addyouremailaddress@company.com";
												// Any report task whose to, cc or bcc equals the
												// placeholder, ignoring case, rejects the whole
												// file; the break leaves only the task loop.
												if (tre.getEmail().getTo() != null && tre.getEmail().getTo().equalsIgnoreCase(placeholderAddress)) {
													isOk = false;
													break;
												} else if (tre.getEmail().getCc() != null && tre.getEmail().getCc().equalsIgnoreCase(placeholderAddress)) {
													isOk = false;
													break;
												} else if (tre.getEmail().getBcc() != null && tre.getEmail().getBcc().equalsIgnoreCase(placeholderAddress)) {
													isOk = false;
													break;
												}
											}
										}
									}
								}

								if (isOk){
									// A config without an app base URL is skipped with a migration
									// warning.
									if (config.getAppBaseUrl() != null) {
										cfgs.add(config);
									} else {
										log.warn("MIGRATE CONTENTS OF " + file);
									}
								} else {
									log.warn("Update the example scheduled job with a valid email address");
								}
							} else {
								log.warn("example.json is only for use within /samples application.");
							}
				    	} else {
					    	// readFileToString without a charset uses the platform default
					    	// encoding.
					    	content = FileUtils.readFileToString(file);
							config = gson.fromJson(content, TaskRunConfig.class);
							if (config.getAppBaseUrl() != null) {
								cfgs.add(config);
							} else {
								log.warn("Migrate contents of " + file);
							}
				    	}
			    	} catch (Exception e) {
			    		// Catching per file means one unreadable or malformed file does not stop
			    		// the others from loading.
			    		log.error("Unable to load job from file " + file, e);
			    	}
			    }
			}
		} catch (Exception e1) { 
			log.error("Unable to load jobs from file", e1);
		}
		try {
			// A config whose trigger list is null throws outside the per-trigger catch in
			// scheduleConfigTriggers, which ends this loop and leaves later configs unscheduled.
			for (TaskRunConfig cfg : cfgs) {
				if (cfg.isActive()) {
					log.debug("Scheduling Job: " + cfg.getName());
					scheduleConfigTriggers(scheduler, context, cfg);
				} else {
					log.info("Job is INACTIVE: " + cfg.getName());
				}
			}
		} catch (Exception e) {
			log.error("An error occured scheduling jobs", e);
		}
	}

	private static void scheduleConfigTriggers(Scheduler scheduler, ServletContext context, final TaskRunConfig job) {
		// One builder is cleared and refilled for each job name, so the name logged on failure is
		// the one being built.
		final StringBuilder sbTaskName = new StringBuilder();
		final JobDataMap dataMap = new JobDataMap();
		dataMap.put("context", context);
		dataMap.put("job", job);
		
		log.debug("Scheduling print job: " + job);
		// Triggers with an empty cron are skipped silently.
		for(final com.fenrano.scheduler.pojo.Trigger trigger: job.getTriggers()) {
			if (!StringUtils.isEmpty(trigger.getCron())) {
				try {
					sbTaskName.delete(0, sbTaskName.length());
					// Job names follow configId--triggerId, the pattern that updateRunningStatus
					// matches against.
					sbTaskName.append(job.getId()).append("--").append(trigger.getId());
					
					final JobDetail jobDetail = JobBuilder.newJob(ReportPrintJob.class)
							.withIdentity(sbTaskName.toString())  // jobName
					        .usingJobData(dataMap)
					        .build();
					JobDataMap triggerData = new JobDataMap();
					triggerData.put("cron", trigger.getCron());
					
					// Scheduling uses getProperCron, while the log line below shows getCron. The
					// trigger key is the trigger id alone in the default group, so a trigger id
					// reused in another config fails here as an existing trigger and is logged by
					// the catch.
					scheduler.scheduleJob(jobDetail,
							TriggerBuilder.newTrigger()
							.withIdentity(trigger.getId())
							.withDescription(trigger.getDescription())
		        			.withSchedule(CronScheduleBuilder.cronSchedule(trigger.getProperCron()))
		        			.usingJobData(triggerData)
		        			.build()
		        			);
					log.info("Scheduled print job " + job.getName() + " ["+sbTaskName+"], " + trigger.getCron());
					
					// Check if the custom workday run still needs to be scheduled for this month
					if ((trigger.getCron() != trigger.getProperCron()) && 
							(trigger.getCustomCronTargetWorkdayCount() > 0) &&
							(Calendar.getInstance().get(Calendar.DATE) > 1)) {
						// Reached only when a workday target above zero is set and today is past
						// the 1st of the month. The random suffix keeps this one-off job's name
						// apart from the cron job's name.
						sbTaskName.delete(0, sbTaskName.length());
						sbTaskName.append(job.getId()).append("--").append(trigger.getId()).append("--").append(Math.random());
						
						// Get custom trigger date of this month
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.DATE, 1); // first day of the month
						// For a target of 3 in a month starting on a Wednesday, the 1st counts as
						// day 1, Thursday as 2 and Friday as 3, so cal ends on the 3rd.
						WorkingDayUtils.addWorkingDays(cal, trigger.getCustomCronTargetWorkdayCount());
						
						// The raw cron gives the next fire time after now. Only its time of day is
						// kept, because the date fields are replaced with the workday from cal.
						CronTriggerImpl cronTrigger = new CronTriggerImpl();
						cronTrigger.setCronExpression(trigger.getCron());
						Date nextFireDate = cronTrigger.getFireTimeAfter(new Date());
						
						Calendar fireCal = Calendar.getInstance();
						fireCal.setTime(nextFireDate);
						fireCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
						fireCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
						fireCal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));

						// Scheduled only if the workday is today or later this month and the
						// combined date and time is still ahead; with target day 3 and today the
						// 5th, nothing is added.
						if (cal.get(Calendar.DAY_OF_MONTH) >= Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
								&& (fireCal.getTime().after(Calendar.getInstance().getTime()))){
							log.info("Scheduling custom print job: " + job.getName() + " for this month - " + trigger.getCron());
							
							final JobDetail customJobDetail = JobBuilder.newJob(ReportPrintJob.class)
									.withIdentity(sbTaskName.toString())  // jobName
							        .usingJobData(dataMap)
							        .build();
	
							// A simple schedule with default settings fires once at the start time
							// and does not repeat.
							scheduler.scheduleJob(customJobDetail, TriggerBuilder.newTrigger()
									.withSchedule( SimpleScheduleBuilder.simpleSchedule() )
									.startAt( fireCal.getTime() )
									.forJob(customJobDetail)
									.build());
							log.info("Scheduled custom print job " + job.getName() + " to run on -> " + fireCal.getTime() );
						}
					}
				} catch (Exception e) {
					log.error("Unable to schedule job: " + job.getName() + " ["+sbTaskName+"]", e);
					// Returning here skips any remaining triggers of this config.
					return;
				}
			}
		}
	}	
}
