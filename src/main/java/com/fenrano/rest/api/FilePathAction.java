package com.fenrano.rest.api;

import com.fenrano.LicenseInfo;

public class FilePathAction extends ActionBase {
	/*
	 * Retrieves the base file path for the current request
	 * 
	 * @return
	 */
	protected String getBaseFilePath()
	{
		return LicenseInfo.getFileUploadDir(request);
	}
	protected boolean isPathAllowedForRetrieval(String applicationCanonicalPath, String targetCanonicalPathForRetrieval)
	{
	    // Deletion and retrieval have the same restrictions.
		return isPathAllowedForDeletion(applicationCanonicalPath, targetCanonicalPathForRetrieval);
	}
    /**
     * Both deletion and retrieval are allowed only when the target lies under the application
     * path, as decided by isSafeSubPath.
     */
    protected boolean isPathAllowedForDeletion(String applicationCanonicalPath, String targetCanonicalPathForDeletion)
	{
	    return LicenseInfo.isSafeSubPath(applicationCanonicalPath, targetCanonicalPathForDeletion);
	}
}
