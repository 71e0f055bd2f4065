package com.fenrano.scheduler.pojo;

import java.util.List;

/**
 * A report of a scheduled job in the older job format, with the credentials it logs in with.
 */
public class Report {
	/**
	 * This is the only field; it stays null when it is never set, as there is no default.
	 */
	private List<Credential> credentials;

	public List<Credential> getCredentials() {
		return credentials;
	}

	@Override
	public String toString() {
		return "Report [credentials=" + credentials + "]";
	}

}
