/*
 * Burst source tied to a CSV file path, with a field separator and an overwrite flag.
 */
package com.fenrano.scheduler.pojo;

public interface TaskReportBurstCSVRemoteHoldable extends TaskReportBurstBaseHoldable {

	String getCsvPath();

	void setCsvPath(String csvPath);

	String getFieldSeparator();

	void setFieldSeparator(String fieldSeparator);

	boolean overwriteExistingFile();

	void setOverwriteExistingFile(boolean overwriteExistingFile);
}
