/*
 * One outgoing email: recipients, subject, body, attachments, credentials and a priority. Each
 * recipient list is held as a single string. toString renders the message fields as a run of
 * tagged segments with api-email prefixes.
 */
package com.fenrano.scheduler.pojo;

import java.util.List;

public class EmailItem {

	/**
	 * The recipient, subject and body fields start as empty strings. The constructors still
	 * overwrite to, subject and body with whatever is passed, null included.
	 */
	private String toList = "";

	private String ccList = "";

	private String bcList = "";

	private String subject = "";

	private String body = "";

	private List<EmailAttachment> attachments;

	private List<Credential> credentials;

	/**
	 * Priority is 3 unless setPriority is called.
	 */
	private int priority = 3;

	public EmailItem(String toList, String subject, String body) {
		super();
		this.toList = toList;
		this.subject = subject;
		this.body = body;
	}

	public EmailItem(String toList, String subject, String body, List<EmailAttachment> attachments) {
		super();
		this.toList = toList;
		this.subject = subject;
		this.body = body;
		this.attachments = attachments;
	}

	public String getToList() {
		return toList;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public void setAttachments(List<EmailAttachment> attachments) {
		this.attachments = attachments;
	}

	public List<EmailAttachment> getAttachments() {
		return attachments;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getCcList() {
		return ccList;
	}

	public void setCcList(String ccList) {
		this.ccList = ccList;
	}

	public String getBcList() {
		return bcList;
	}

	public void setBcList(String bcList) {
		this.bcList = bcList;
	}

	public List<Credential> getCredentials() {
		return credentials;
	}

	public void setCredentials(List<Credential> credentials) {
		this.credentials = credentials;
	}

	/**
	 * Credentials and priority are left out of this text. A null attachments list shows as the
	 * word null between its tags.
	 */
	@Override
	public String toString() {
		return "<api-email-to>" + toList + "</api-email-to>" + "<api-email-cc>" + ccList + "</api-email-cc>"
				+ "<api-email-bcc>" + bcList + "</api-email-bcc>" + "<api-email-subject>" + subject
				+ "</api-email-subject>" + "<api-email-body>" + body + "</api-email-body>"
				+ "<api-email-attachments>" + attachments + "</api-email-attachments>";
	}
}
