/*
 * Burst source defined by the name of a subset.
 */
package com.fenrano.scheduler.pojo;

public interface TaskReportBurstSubsetHoldable extends TaskReportBurstBaseHoldable {

	String getSubset();

	void setSubset(String subsetName);

}
