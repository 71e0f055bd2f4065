/*
 * Burst source defined by an MDX expression held as a string.
 */
package com.fenrano.scheduler.pojo;

public interface TaskReportBurstMDXHoldable extends TaskReportBurstBaseHoldable {

	String getMdx();

	void setMdx(String expression);

}
