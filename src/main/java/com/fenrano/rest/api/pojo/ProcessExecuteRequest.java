/*
 * Request data for running a process on top of BaseRequest: the process name, a sandbox name and a
 * ProcessExecuteBody holding the parameters, each behind a plain getter and setter.
 */
package com.fenrano.rest.api.pojo;

public class ProcessExecuteRequest extends BaseRequest {

	private String processName;
	/**
	 * Plain string that stays null until set.
	 */
	private String sandbox;
	private ProcessExecuteBody processExecuteBody;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public ProcessExecuteBody getProcessExecuteBody() {
		return processExecuteBody;
	}

	public void setProcessExecuteBody(ProcessExecuteBody processExecuteBody) {
		this.processExecuteBody = processExecuteBody;
	}

	public String getSandbox() {
		return sandbox;
	}

	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	@Override
	public String toString() {
		// Prints the body through its own toString, which lists each parameter, but leaves out the
		// fields inherited from BaseRequest.
		return "ProcessExecuteRequest [processName=" + processName + ", sandbox=" + sandbox + ", processExecuteBody="
				+ processExecuteBody + "]";
	}
}
