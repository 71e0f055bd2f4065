/*
 * Burst source defined by a cube name and a view name.
 */
package com.fenrano.scheduler.pojo;

public interface TaskReportBurstViewHoldable extends TaskReportBurstBaseHoldable {

	String getCube();

	void setCube(String cube);

	String getView();

	void setView(String view);

}
