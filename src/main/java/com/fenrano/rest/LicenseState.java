/*
 * Holds license status: the end-date and day-count constructors mark it valid, while the message
 * constructor marks it invalid.
 */
package com.fenrano.rest;

import java.util.Date;

public class LicenseState {
	
	public boolean isValid;
	public int daysRemaining = 0;
	public String message;
	
	public LicenseState(Date endDate) {
		isValid = true;
		// Integer division truncates to whole days, so an end date 36 hours ahead gives 1, and
		// past dates give zero or less.
		daysRemaining = (int) ((endDate.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24));
	}

	public LicenseState(int daysRemaining) {
		isValid = true;
		this.daysRemaining = daysRemaining;
	}
	
	public LicenseState(String message) {
		isValid = false;
		this.message = message;
	}

}
