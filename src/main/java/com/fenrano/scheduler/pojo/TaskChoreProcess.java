/*
 * Pairs a process name with its list of parameters as plain data with setters. Neither field is
 * validated, so both may be null. toString prints the parameters through the list's own text form.
 */
package com.fenrano.scheduler.pojo;

import com.fenrano.rest.api.pojo.ProcessParameter;

import java.util.List;

public class TaskChoreProcess {

	private String processName;

	private List<ProcessParameter> processParameters;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public List<ProcessParameter> getProcessParameters() {
		return processParameters;
	}

	public void setProcessParameters(List<ProcessParameter> processParameters) {
		this.processParameters = processParameters;
	}

	@Override
	public String toString() {
		return "TaskChoreProcess [processName=" + processName + ", processParameters=" + processParameters + "]";
	}
}
