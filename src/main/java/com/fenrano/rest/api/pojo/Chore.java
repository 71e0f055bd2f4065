/*
 * Describes a scheduled chore: its Name, StartTime and Frequency, its Active, DSTSensitive and
 * ExecutionMode flags, and its list of ChoreTask entries, all exposed through plain getters and
 * setters.
 */
package com.fenrano.rest.api.pojo;

import java.util.List;

public class Chore {
	private String Name;
	/**
	 * StartTime and Frequency are kept as raw strings; nothing here parses or checks them.
	 */
	private String StartTime;
	private boolean DSTSensitive;
	private boolean Active;
	/**
	 * Held as a boolean, so only two execution modes can be represented.
	 */
	private boolean ExecutionMode;
	private String Frequency;
	/**
	 * Null until set; getTasks returns this same list rather than a copy, so changes made by a
	 * caller show up here.
	 */
	private List<ChoreTask> Tasks;
	
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getStartTime() {
		return StartTime;
	}
	public void setStartTime(String startTime) {
		StartTime = startTime;
	}
	public boolean isDSTSensitive() {
		return DSTSensitive;
	}
	public void setDSTSensitive(boolean dSTSensitive) {
		DSTSensitive = dSTSensitive;
	}
	public boolean isActive() {
		return Active;
	}
	public void setActive(boolean active) {
		Active = active;
	}
	public boolean isExecutionMode() {
		return ExecutionMode;
	}
	public void setExecutionMode(boolean executionMode) {
		ExecutionMode = executionMode;
	}
	public String getFrequency() {
		return Frequency;
	}
	public void setFrequency(String frequency) {
		Frequency = frequency;
	}
	public List<ChoreTask> getTasks() {
		return Tasks;
	}
	public void setTasks(List<ChoreTask> tasks) {
		Tasks = tasks;
	}
	@Override
	public String toString() {
		return "Chore [Name=" + Name + ", StartTime=" + StartTime + ", DSTSensitive=" + DSTSensitive + ", Active="
				+ Active + ", ExecutionMode=" + ExecutionMode + ", Frequency=" + Frequency + ", Tasks=" + Tasks + "]";
	}
	
}
