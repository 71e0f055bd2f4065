/*
 * Fields every burst source shares: instance, burst type, dimension and placeholder name.
 */
package com.fenrano.scheduler.pojo;

public interface TaskReportBurstBaseHoldable {

	String getInstance();

	void setInstance(String instance);

	String getType();

	void setType(String type);

	String getDimension();

	void setDimension(String dimension);

	String getPlaceholder();

	void setPlaceholder(String placeholder);
}
