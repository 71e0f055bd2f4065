/*
 * Read-only view of a scheduled job: its reports, triggers, publishing target and email settings,
 * exposed only through getters. There are no setters and no constructor arguments, so the fields
 * are filled by reflection, such as a JSON mapper, or keep their defaults of null and false.
 */
package com.fenrano.scheduler.pojo;

import java.util.Arrays;
import java.util.List;

public class ScheduledJob {

	private String id;

	private String name;

	/**
	 * reports is an array while triggers is a list; toString uses Arrays.toString so the array
	 * prints its elements rather than an identity string.
	 */
	private Report[] reports;

	private List<Trigger> triggers;

	private String publishTo;

	private String to;

	private String cc;

	private String bc;

	/**
	 * The four boolean flags read false when never filled.
	 */
	private boolean separateTo;

	private String subject;

	private String body;

	private boolean dynamicSubject;

	private boolean dynamicBody;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Report[] getReports() {
		return reports;
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}

	public String getPublishTo() {
		return publishTo;
	}

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public String getBc() {
		return bc;
	}

	public boolean isSeparateTo() {
		return separateTo;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public boolean isDynamicSubject() {
		return dynamicSubject;
	}

	public boolean isDynamicBody() {
		return dynamicBody;
	}

	@Override
	public String toString() {
		return "ScheduledJob [id=" + id + ", name=" + name + ", reports=" + Arrays.toString(reports) + ", triggers="
				+ triggers + ", publishTo=" + publishTo + ", to=" + to + ", cc=" + cc + ", bc=" + bc + ", separateTo="
				+ separateTo + ", subject=" + subject + ", body=" + body + ", dynamicSubject=" + dynamicSubject
				+ ", dynamicBody=" + dynamicBody + "]";
	}
}
