package com.fenrano;

/**
 * STAND-IN. The key that verifies a license is not part of this code, so no license can be
 * verified here: loadLicense refuses every license by throwing, and the program answers every call
 * to the server with LICENSEINVALID.
 */
public final class LicenseValidator {

	/**
	 * Private constructor, so the class is used only through its static method.
	 */
	private LicenseValidator() {
	}

	/**
	 * Never returns: every call throws, with the given path in the message.
	 */
	public static LicenseInfo loadLicense(String path) throws Exception {
		throw new Exception("The license cannot be verified: " + path);
	}

}
