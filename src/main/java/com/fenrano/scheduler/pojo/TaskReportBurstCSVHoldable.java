/*
 * Burst source given inline as CSV rows, each row a map of string keys to string values.
 */
package com.fenrano.scheduler.pojo;

import java.util.List;
import java.util.Map;

public interface TaskReportBurstCSVHoldable extends TaskReportBurstBaseHoldable {

	List<Map<String, String>> getCsvData();

	void setCsvData(List<Map<String, String>> csvData);

}
