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

/**
 * Static helpers that reach the Quartz scheduler through the factory stored in the servlet context
 * under the StdSchedulerFactory key; every method assumes that attribute is set.
 */
public final class ScheduleManager {

	private final static Logger log = LogManager.getLogger("ScheduleManager");

	/**
	 * Fires the job with the given name in the default group at once, regardless of its triggers.
	 */
	public static void triggerJob2(final ServletContext context, final String name2) throws SchedulerException {
		final StdSchedulerFactory sf2 = (StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
		final Scheduler scheduler2 = sf2.getScheduler();

		scheduler2.triggerJob(new JobKey(name2));
	}
	
	
	
	/**
	 * Schedules a one-off run of the config now and returns the random UUID used as both job and
	 * trigger name, so callers can track it.
	 */
	public static String scheduleNewJob(final ServletContext context, final TaskRunConfig config) throws SchedulerException {
		final String jobKey = UUID.randomUUID().toString(); 
		final JobDataMap dataMap = new JobDataMap();
		dataMap.put("context", context);
		dataMap.put("job", config);
		
		final JobDetail job = JobBuilder.newJob(ReportPrintJob.class)
				.withIdentity(jobKey)
				.usingJobData(dataMap)
		        .build();
		final Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity(jobKey)
				.startNow()
				.build();
		
		final StdSchedulerFactory sf2 = (StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
		final Scheduler scheduler2 = sf2.getScheduler();

		scheduler2.scheduleJob(job, trigger);
		return jobKey;
	}

	/**
	 * Returns one entry per trigger, not per job: a job with two triggers appears twice and a job
	 * with no triggers not at all.
	 */
	public static List<ScheduledJobStatus> getJobStatuses(final ServletContext context) throws SchedulerException {
		final StdSchedulerFactory sf2 = (StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
		final Scheduler scheduler2 = sf2.getScheduler();
		final List<ScheduledJobStatus> statuses = new ArrayList<ScheduledJobStatus>();
		
		for (String groupName1 : scheduler2.getJobGroupNames()) {
			for(JobKey key : scheduler2.getJobKeys(GroupMatcher.jobGroupEquals(groupName1))) {
				final String jobName = key.getName();
				final String group = key.getGroup();
				for (Trigger trigger2 : scheduler2.getTriggersOfJob(key)) {
					final Date nextFireTime = trigger2.getNextFireTime();
					ScheduledJobStatus js;
					
					js = new ScheduledJobStatus(jobName);
					js.setNextFireTime(nextFireTime);
					js.setGroup(group);
					statuses.add(js);
				}
			}
		}
		return statuses;
	}

	/**
	 * Matches by substring, so a job id found inside a longer name such as "id--trigger" also
	 * counts; the last matching running job wins.
	 */
	public static void updateRunningStatus(final ServletContext context, final ScheduledJobStatus js) throws SchedulerException {
		final StdSchedulerFactory sf2 = (StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
		final Scheduler scheduler2 = sf2.getScheduler();
		
		List<JobExecutionContext> runningJobs = scheduler2.getCurrentlyExecutingJobs();
		for(JobExecutionContext runningJobExecutionContext : runningJobs) {
			final String key1 = runningJobExecutionContext.getJobDetail().getKey().getName();
			int idx = key1.indexOf(js.getJobId());
			if(idx != -1) {
				js.setFireTime(runningJobExecutionContext.getFireTime());
				js.setNextFireTime(runningJobExecutionContext.getNextFireTime());
				js.setPreviousFireTime(runningJobExecutionContext.getPreviousFireTime());
				js.setRunning(true);
			}
		}
	}
	
	/**
	 * Deletes every job in every group before reading the task files, so a failure part-way leaves
	 * the scheduler empty or partly cleared.
	 */
	public static void reloadJobs(final ServletContext context) {
		final StdSchedulerFactory sf2 = (StdSchedulerFactory) context.getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");
		Scheduler scheduler2;

		try {
			scheduler2 = sf2.getScheduler();
		} catch (SchedulerException e3) {
			log.error("Unable to get scheduler", e3);
			return;
		}

		// Delete existing jobs so that we don't have duplicates
		try {
			for(String groupName1 : scheduler2.getJobGroupNames()) {
				log.info("Group: " + groupName1);
				for(JobKey key : scheduler2.getJobKeys(GroupMatcher.jobGroupEquals(groupName1))) {
					scheduler2.deleteJob(key);
					log.debug("Group: " + groupName1 + ", Deleted Job: " + key);
				}
			}
		} catch (SchedulerException e2) {
			log.error("Unable to delete scheduled jobs", e2);
			return;
		}

		// Without an SMTP server nothing is rescheduled, yet the old jobs have already been
		// deleted above.
		final AppSetting setting = AppSetting.open(context);
		if (StringUtils.isEmpty(setting.getSmtpServer())) {
			log.warn("SMTP settings must be set in the WEB-INF\\config\\settings.json to run scheduled jobs");
			return;
		}
		final List<TaskRunConfig> cfgs = new ArrayList<TaskRunConfig>();
		TaskRunConfig cfg1;
		String runPath2;

		try {
			runPath2 = context.getRealPath(MdxQueries.tasksConfigPath);
			final File dir1 = new File(runPath2);
			
			if(dir1.exists()) {
				String content = "";
				final Gson gson = new Gson();
				
				// Scan JSON files in the folder
				String[] extensions = new String[]{ "json" };
				boolean recursive = true;
			    // Recursive scan, so JSON files in subfolders are loaded as tasks too.
			    Iterator<File> fileIterator = FileUtils.listFiles(dir1, extensions, recursive).iterator();
			    while(fileIterator.hasNext()) {
			    	final File file = (File) fileIterator.next();
			    	// A file that cannot be read is logged, and the other files are still loaded
			    	try {
				    	log.debug("Job File found: " + file.getName());
				    	// The example file is only loaded in demo mode and only once its placeholder
				    	// address has been replaced in To, Cc and Bcc.
				    	if (file.getName().equals("example.json")) {
							if (setting.isDemo()) {
					    		content = FileUtils.readFileToString(file);
								cfg1 = gson.fromJson(content, TaskRunConfig.class);
								boolean isOk = true;

								if (cfg1.getTasks() != null && cfg1.getTasks().size() > 0) {
									for (TaskItem ti : cfg1.getTasks()) {
										if (ti.getType().equalsIgnoreCase("report")) {
											// Assumes every item typed "report" was deserialised as a
											// TaskReportExecutable; otherwise the cast throws and the
											// catch below skips this file.
											TaskReportExecutable tre = (TaskReportExecutable) ti;
											if (tre.getEmail() != null) {
												String email2 = "addyouremailaddress@company.com";
												if (tre.getEmail().getTo() != null && tre.getEmail().getTo().equalsIgnoreCase(email2)) {
													isOk = false;
													break;
												} else if (tre.getEmail().getCc() != null && tre.getEmail().getCc().equalsIgnoreCase(email2)) {
													isOk = false;
													break;
												} else if (tre.getEmail().getBcc() != null && tre.getEmail().getBcc().equalsIgnoreCase(email2)) {
													isOk = false;
													break;
												}
											}
										}
									}
								}

								if (isOk){
									// Configs without an app base URL are skipped and logged so they
									// can be migrated.
									if (cfg1.getAppBaseUrl() != null) {
										cfgs.add(cfg1);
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
					    	content = FileUtils.readFileToString(file);
							cfg1 = gson.fromJson(content, TaskRunConfig.class);
							if (cfg1.getAppBaseUrl() != null) {
								cfgs.add(cfg1);
							} else {
								log.warn("Migrate contents of " + file);
							}
				    	}
			    	} catch (Exception e) {
			    		log.error("Unable to load job from file " + file, e);
			    	}
			    }
			}
		} catch (Exception e1) { 
			log.error("Unable to load jobs from file", e1);
		}
		try {
			for (TaskRunConfig cfg : cfgs) {
				if (cfg.isActive()) {
					log.debug("Scheduling Job: " + cfg.getName());
					scheduleConfigTriggers(scheduler2, context, cfg);
				} else {
					log.info("Job is INACTIVE: " + cfg.getName());
				}
			}
		} catch (Exception e) {
			log.error("An error occured scheduling jobs", e);
		}
	}

	/**
	 * Schedules one job per trigger that has a cron expression, named "jobId--triggerId", with the
	 * trigger itself named by the trigger id alone.
	 */
	private static void scheduleConfigTriggers(Scheduler scheduler2, ServletContext context, final TaskRunConfig job) {
		final StringBuilder sbTaskName = new StringBuilder();
		final JobDataMap dataMap = new JobDataMap();
		dataMap.put("context", context);
		dataMap.put("job", job);
		
		log.debug("Scheduling print job: " + job);
		// The first failure returns, so later triggers of this config are not scheduled.
		for(com.fenrano.scheduler.pojo.Trigger t: job.getTriggers()) {
			if (!StringUtils.isEmpty(t.getCron())) {
				try {
					final com.fenrano.scheduler.pojo.Trigger trigger = t;
					sbTaskName.delete(0, sbTaskName.length());
					sbTaskName.append(job.getId()).append("--").append(trigger.getId());
					
					final JobDetail job1 = JobBuilder.newJob(ReportPrintJob.class)
							.withIdentity(sbTaskName.toString())  // jobName
					        .usingJobData(dataMap)
					        .build();
					JobDataMap dataMap2 = new JobDataMap();
					dataMap2.put("cron", trigger.getCron());
					
					// The proper cron is what Quartz runs; the raw cron is kept in the trigger
					// data.
					scheduler2.scheduleJob(job1,
							TriggerBuilder.newTrigger()
							.withIdentity(trigger.getId())
							.withDescription(trigger.getDescription())
		        			.withSchedule(CronScheduleBuilder.cronSchedule(trigger.getProperCron()))
		        			.usingJobData(dataMap2)
		        			.build()
		        			);
					log.info("Scheduled print job " + job.getName() + " ["+sbTaskName+"], " + trigger.getCron());
					
					// Check if the custom workday run still needs to be scheduled for this month
					if ((trigger.getCron() != trigger.getProperCron()) && 
							(trigger.getCustomCronTargetWorkdayCount() > 0) &&
							(Calendar.getInstance().get(Calendar.DATE) > 1)) {
						sbTaskName.delete(0, sbTaskName.length());
						// A random suffix keeps this one-off job's name from clashing with the
						// recurring job or an earlier reload.
						sbTaskName.append(job.getId()).append("--").append(trigger.getId()).append("--").append(Math.random());
						
						// Get custom trigger date of this month
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.DATE, 1); // first day of the month
						// For example, a target of 3 in a month starting on a Saturday counts
						// Monday 3rd as the first, giving Wednesday the 5th.
						WorkingDayUtils.addWorkingDays(cal, trigger.getCustomCronTargetWorkdayCount());
						
						CronTriggerImpl cron1 = new CronTriggerImpl();
						cron1.setCronExpression(trigger.getCron());
						Date nextFireDate = cron1.getFireTimeAfter(new Date());
						
						Calendar cal2 = Calendar.getInstance();
						// Takes the time of day from the raw cron's next fire and moves it onto
						// the computed workday.
						cal2.setTime(nextFireDate);
						cal2.set(Calendar.YEAR, cal.get(Calendar.YEAR));
						cal2.set(Calendar.MONTH, cal.get(Calendar.MONTH));
						cal2.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));

						// Only schedules when the workday is today or later and its fire time has
						// not yet passed.
						if (cal.get(Calendar.DAY_OF_MONTH) >= Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
								&& (cal2.getTime().after(Calendar.getInstance().getTime()))){
							log.info("Scheduling custom print job: " + job.getName() + " for this month - " + trigger.getCron());
							
							final JobDetail job2 = JobBuilder.newJob(ReportPrintJob.class)
									.withIdentity(sbTaskName.toString())  // jobName
							        .usingJobData(dataMap)
							        .build();
	
							scheduler2.scheduleJob(job2, TriggerBuilder.newTrigger()
									.withSchedule( SimpleScheduleBuilder.simpleSchedule() )
									.startAt( cal2.getTime() )
									.forJob(job2)
									.build());
							log.info("Scheduled custom print job " + job.getName() + " to run on -> " + cal2.getTime() );
						}
					}
				} catch (Exception e) {
					log.error("Unable to schedule job: " + job.getName() + " ["+sbTaskName+"]", e);
					return;
				}
			}
		}
	}	
}
