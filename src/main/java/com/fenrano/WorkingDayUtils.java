/*
 * Calendar helpers for formatting the current time and stepping through weekdays to find the nth
 * working day.
 */
package com.fenrano;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import com.fenrano.rest.api.MdxQueries;

public final class WorkingDayUtils {

	private final static Logger log = LogManager.getLogger("DateUtils");

	public static String currentDateString() {
		final SimpleDateFormat fmt = new SimpleDateFormat(MdxQueries.timestampPattern);
		return fmt.format(new Date());
	}
	
	public static boolean isWeekday(Calendar cal) {
		boolean result = false;
		
		// Calendar numbers Sunday as 1 through Saturday as 7, so the range Monday 2 to Friday 6
		// covers exactly the weekdays.
		if (cal.get(Calendar.DAY_OF_WEEK) >= Calendar.MONDAY && cal.get(Calendar.DAY_OF_WEEK) <= Calendar.FRIDAY) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Moves cal in place and returns its time. The start day counts as the first working day if it
	 * is a weekday, and at most 31 days are added; a Saturday start with target 1 stops on Monday.
	 */
	public static Date addWorkingDays(Calendar cal, final int workDaysToAdd) {
		int daysAdded = 0;
		log.debug("Retrieving " + workDaysToAdd + " working day from: " + cal.getTime());
		if (isWeekday(cal)) {
			daysAdded = 1;
		}
		for (int i = 1; daysAdded < workDaysToAdd && i < 32; i++) { 
			
			cal.add(Calendar.DATE, 1);
			if (isWeekday(cal)) {
				log.debug("Working Day Found: " + cal.getTime());
				daysAdded++;
			}
		}
		return cal.getTime();
	}
}
