/*
 * Carries one task of a scheduled task file as a single mutable bean that implements four task
 * interfaces, so the same object can be handed to report, action, chore or process code, each
 * reading it through its own interface. Every field is a plain get/set pair with no checks. Which
 * fields matter depends on type, and fields unrelated to that type stay null, zero or false.
 * toString prints all of them.
 */
package com.fenrano.scheduler.pojo;

import com.fenrano.rest.api.pojo.Chore;
import com.google.gson.JsonPrimitive;

import java.util.List;

/**
 * One task of a scheduled task file. One class holds every kind (report, chore, process, action);
 * the type field decides which properties are read.
 */
public class TaskItem implements TaskReportExecutable, TaskActionExecutable, TaskChoreExecutable,
		TaskProcessExecutable {
	private String name;
	private String type;
	private String instance;
	private boolean active;
	private String description;
	/**
	 * May be null when the file omits it. The getter returns the stored list itself, so changing
	 * the returned list changes this item.
	 */
	private List<TaskReportAttachment> attachments;
	private List<TaskReportBurstItem> burstTypes;
	private TaskReportEmail email;
	/**
	 * Stays 0 unless set. Nothing here supplies a default or checks the range, so code reading it
	 * must handle 0.
	 */
	private int threadCount;
	/**
	 * Kept as a Gson JsonPrimitive so a string, number or boolean from the file is held without
	 * converting it to one Java type.
	 */
	private JsonPrimitive value;
	/**
	 * Reuses the REST API Chore type, so a chore task carries the same shape the API pojo package
	 * uses.
	 */
	private Chore chore;
	private List<TaskProcessParameter> parameters;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getInstance() {
		return instance;
	}

	@Override
	public void setInstance(String instance) {
		this.instance = instance;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public List<TaskReportAttachment> getAttachments() {
		return attachments;
	}

	@Override
	public void setAttachments(List<TaskReportAttachment> attachments) {
		this.attachments = attachments;
	}

	@Override
	public List<TaskReportBurstItem> getBurstTypes() {
		return burstTypes;
	}

	@Override
	public void setBurstTypes(List<TaskReportBurstItem> burstTypes) {
		this.burstTypes = burstTypes;
	}

	@Override
	public TaskReportEmail getEmail() {
		return email;
	}

	@Override
	public void setEmail(TaskReportEmail email) {
		this.email = email;
	}

	@Override
	public int getThreadCount() {
		return threadCount;
	}

	@Override
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	@Override
	public JsonPrimitive getValue() {
		return value;
	}

	@Override
	public void setValue(JsonPrimitive value) {
		this.value = value;
	}

	@Override
	public Chore getChore() {
		return chore;
	}

	@Override
	public void setChore(Chore chore) {
		this.chore = chore;
	}

	@Override
	public List<TaskProcessParameter> getParameters() {
		return parameters;
	}

	@Override
	public void setParameters(List<TaskProcessParameter> parameters) {
		this.parameters = parameters;
	}

	@Override
	public String toString() {
		return "TaskItem [name=" + name + ", type=" + type + ", instance=" + instance + ", active=" + active
				+ ", description=" + description + ", attachments=" + attachments + ", burstTypes=" + burstTypes
				+ ", email=" + email + ", threadCount=" + threadCount + ", value=" + value + ", chore=" + chore
				+ ", parameters=" + parameters + "]";
	}

}
