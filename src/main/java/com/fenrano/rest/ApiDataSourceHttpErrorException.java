/*
 * Checked exception with a fixed text: toString always reports that the data source returned HTTP
 * status 0.
 */
package com.fenrano.rest;

public class ApiDataSourceHttpErrorException extends Exception {

	private static final long serialVersionUID = -3166801909320582514L;

	@Override
	public String toString() {
		
		return "ApiDataSourceHttpErrorException - HTTP Status Returned from Data Source was 0.";
	}
}
