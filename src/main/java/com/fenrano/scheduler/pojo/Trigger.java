package com.fenrano.scheduler.pojo;

/**
 * Representation of a scheduler trigger.
 *
 */
public class Trigger {

	private String id;

	private String cron;

	/**
	 * The actual cron pattern to use.
	 * <p>
	 * If not set then this would be the same as {@link #cron}
	 */
	private String properCron;

	private String customCron;

	/**
	 * Defaults to zero when no workday target is given.
	 */
	private int customCronTargetWorkdayCount = 0;

	private String name;

	private String description;

	/**
	 * The cron helper selections of the UI, as JSON.
	 */
	private String cronHelperSelectionJson;

	public String getId() {
		return id;
	}

	public String getCron() {
		return cron;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCronHelperSelectionJson() {
		return cronHelperSelectionJson;
	}

	/**
	 * Falls back to the plain cron the first time it is read and caches it, so a cron set later no
	 * longer shows through unless this field is reset.
	 */
	public String getProperCron() {
		if (this.properCron == null) {
			this.properCron = this.cron;
		}

		return properCron;
	}

	public String getCustomCron() {
		return customCron;
	}

	public int getCustomCronTargetWorkdayCount() {
		return customCronTargetWorkdayCount;
	}

	/**
	 * Reads the field directly, so it prints null if getProperCron has not yet filled it in.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Trigger [id=").append(id).append(", cron=").append(cron).append(", properCron=")
				.append(properCron).append(", customCron=").append(customCron).append(", customCronTargetWorkdayCount=")
				.append(customCronTargetWorkdayCount).append(", name=").append(name).append(", description=")
				.append(description).append(", cronHelperSelectionJson=").append(cronHelperSelectionJson).append("]");
		return builder.toString();
	}

}
