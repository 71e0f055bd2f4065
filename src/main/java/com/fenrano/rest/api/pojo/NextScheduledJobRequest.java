package com.fenrano.rest.api.pojo;

/**
 * A cron expression and how many of its next run times to list.
 */
public class NextScheduledJobRequest {

	private String cron;
	/**
	 * This is an int with no setter, so it reads 0 unless the request carried a count.
	 */
	private int count;

	public String getCron() {
		return cron;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return "NextScheduledJobRequest [cron=" + cron + ", count=" + count + "]";
	}

}
