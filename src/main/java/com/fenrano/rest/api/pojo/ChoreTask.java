/*
 * One step of a chore: its Step number, the process and chore names, the OData navigation links to
 * both, and a list of ChoreTaskParameter name and value pairs.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChoreTask {
	private int Step;
	/**
	 * SerializedName maps JSON keys that contain @ onto ordinary Java fields; the link text is
	 * stored exactly as received.
	 */
	@SerializedName("Process@odata.navigationLink")
	private String processLink;
    private String ProcessName;
    @SerializedName("Chore@odata.navigationLink")
	private String choreLink;
	private String ChoreName;
	

	/**
	 * Unlike the other fields this one is package-private, so classes in this package can reach it
	 * directly.
	 */
	List<ChoreTaskParameter> Parameters;
	
	public int getStep() {
		return Step;
	}

	public void setStep(int step) {
		Step = step;
	}

	public String getProcessLink() {
		return processLink;
	}

	public void setProcessLink(String processLink) {
		this.processLink = processLink;
	}

	public String getProcessName() {
		return ProcessName;
	}

	public void setProcessName(String processName) {
		ProcessName = processName;
	}

	public String getChoreLink() {
		return choreLink;
	}

	public void setChoreLink(String choreLink) {
		this.choreLink = choreLink;
	}

	public String getChoreName() {
		return ChoreName;
	}

	public void setChoreName(String choreName) {
		ChoreName = choreName;
	}

	public List<ChoreTaskParameter> getParameters() {
		return Parameters;
	}

	public void setParameters(List<ChoreTaskParameter> parameters) {
		Parameters = parameters;
	}

	@Override
	public String toString() {
		// The label reads ChoreTaskOData and the name fields are printed in lower case, so log
		// output does not match the class and field names exactly.
		return "ChoreTaskOData [Step=" + Step + ", processLink=" + processLink
				+ ", processName=" + ProcessName + ", choreLink=" + choreLink
				+ ", choreName=" + ChoreName + ", Parameters=" + Parameters
				+ "]";
	}
}
