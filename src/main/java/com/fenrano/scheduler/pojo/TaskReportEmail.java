package com.fenrano.scheduler.pojo;

/**
 * What a report task does with its output: reportAction 1 e-mails it (to, cc, bcc, subject, body,
 * one e-mail per burst item when burstSend is set), 2 saves it under outputRelativeDir, with a
 * timestamp folder when appendTimestamp is set.
 */
public class TaskReportEmail {
	/**
	 * to, cc and bcc are single strings; this class does not split them into addresses.
	 */
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String body;
	/**
	 * This is an int, so an absent action reads as 0, which is neither 1 nor 2.
	 */
	private int reportAction;
	private boolean burstSend;
	private String outputRelativeDir;
	private boolean appendTimestamp;
	private String appendedTimeFormat;

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public String getBcc() {
		return bcc;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public int getReportAction() {
		return reportAction;
	}

	public boolean isBurstSend() {
		return burstSend;
	}

	public String getOutputRelativeDir() {
		return outputRelativeDir;
	}

	public boolean isAppendTimestamp() {
		return appendTimestamp;
	}

	public String getAppendedTimeFormat() {
		return appendedTimeFormat;
	}

	@Override
	public String toString() {
		// Leaves out body; every other field is printed.
		return "TaskReportEmail [to=" + to + ", cc=" + cc + ", bcc=" + bcc + ", subject=" + subject
				+ ", reportAction=" + reportAction + ", burstSend=" + burstSend + ", outputRelativeDir="
				+ outputRelativeDir + ", appendTimestamp=" + appendTimestamp + ", appendedTimeFormat="
				+ appendedTimeFormat + "]";
	}

}
