/*
 * Report task: attachments to render, burst definitions, email settings and a thread count, each
 * with a getter and a setter.
 */
package com.fenrano.scheduler.pojo;

import java.util.List;

public interface TaskReportExecutable extends TaskBaseExecutable {

	List<TaskReportAttachment> getAttachments();

	void setAttachments(List<TaskReportAttachment> attachments);

	List<TaskReportBurstItem> getBurstTypes();

	void setBurstTypes(List<TaskReportBurstItem> burstTypes);

	TaskReportEmail getEmail();

	void setEmail(TaskReportEmail email);

	int getThreadCount();

	void setThreadCount(int threadCount);
}
