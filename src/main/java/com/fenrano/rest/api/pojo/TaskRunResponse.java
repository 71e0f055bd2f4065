/*
 * Records a job run id and whether that run is still active.
 */
package com.fenrano.rest.api.pojo;

public class TaskRunResponse {

	private String jobRunId;
	/**
	 * Starts as true, so a new response reads as active until setActive(false) is called.
	 */
	private boolean isActive = true;

	public String getJobRunId() {
		return jobRunId;
	}

	public void setJobRunId(String jobRunId) {
		this.jobRunId = jobRunId;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	@Override
	public String toString() {
		return "TaskRunResponse [jobRunId=" + jobRunId + ", isActive=" + isActive + "]";
	}

}
