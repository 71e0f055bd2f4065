package com.fenrano.rest.api;

/**
 * Holds the API version string that ServerApiConstants republishes.
 */
public final class ApiVersion {
	
	public static String version = "3.2.0"; 
	
}
