/*
 * Holds a snapshot of one scheduled job for reporting. Only the id is set at construction; every
 * other field is filled afterwards through setters, so a field never set stays null or false.
 */
package com.fenrano.scheduler.pojo;

import java.util.Date;

/**
 * The state of a scheduled job: its group, when it fires next and, while it runs, when it fired.
 */
public class ScheduledJobStatus {
	private String jobId;
	private String group;
	private Date fireTime;
	private Date nextFireTime;
	private Date previousFireTime;
	/**
	 * Defaults to false, so a status built only from an id reads as not running.
	 */
	private boolean running;

	public ScheduledJobStatus(String jobId) {
		this.jobId = jobId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setFireTime(Date fireTime) {
		this.fireTime = fireTime;
	}

	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	public void setPreviousFireTime(Date previousFireTime) {
		this.previousFireTime = previousFireTime;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public String toString() {
		return "ScheduledJobStatus [jobId=" + jobId + ", group=" + group + ", fireTime=" + fireTime
				+ ", nextFireTime=" + nextFireTime + ", previousFireTime=" + previousFireTime + ", running=" + running
				+ "]";
	}

}
