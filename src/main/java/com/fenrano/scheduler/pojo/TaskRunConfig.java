package com.fenrano.scheduler.pojo;

import com.fenrano.rest.api.pojo.AppBaseUrl;

import java.util.List;

/**
 * A scheduled task as stored in its file: when it runs (triggers), where this application is
 * reached (appBaseUrl), the credentials per instance and the tasks it runs in order.
 */
public class TaskRunConfig {
	private String id;
	private String name;
	private boolean active;
	private List<Trigger> triggers;
	private AppBaseUrl appBaseUrl;
	private List<Credential> credentials;
	private List<TaskItem> tasks;
	/**
	 * Both dates are kept as plain strings, not Date objects, so their format is whatever the
	 * setters were given.
	 */
	private String dateCreated;
	private String dateUpdated;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}

	public AppBaseUrl getAppBaseUrl() {
		return appBaseUrl;
	}

	public List<Credential> getCredentials() {
		return credentials;
	}

	public List<TaskItem> getTasks() {
		return tasks;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	/**
	 * Only the two dates have setters; every other field keeps what the stored file held.
	 */
	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setDateUpdated(String dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

	@Override
	public String toString() {
		// Leaves out credentials; everything else, including the task list, is printed.
		return "TaskRunConfig [id=" + id + ", name=" + name + ", active=" + active + ", triggers=" + triggers
				+ ", appBaseUrl=" + appBaseUrl + ", tasks=" + tasks + ", dateCreated=" + dateCreated
				+ ", dateUpdated=" + dateUpdated + "]";
	}

}
