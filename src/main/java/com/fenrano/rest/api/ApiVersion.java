package com.fenrano.rest.api;

/**
 * Holds the API version string that MdxQueries republishes.
 */
public final class ApiVersion {
	
	public static String version = "3.2.0"; 
	
}
