/*
 * REST endpoint GET /api/license that reports the license state. A valid license returns the
 * expiry date read from the servlet context attribute CACHE-Verify. An invalid license, or any
 * exception on the way, is logged and returned as a state holding the exception message.
 */
package com.fenrano.rest;

import com.fenrano.LicenseChecker;
import com.fenrano.LicenseInfo;
import com.fenrano.MessageBundle;
import com.fenrano.rest.api.ActionBase;

import jodd.madvoc.meta.MadvocAction;
import jodd.madvoc.meta.RestAction;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@MadvocAction("/api/license")
public class LicenseAction extends ActionBase {

	private final String className = LicenseAction.class.getSimpleName();
	private final Logger logger;
	{
 		// An instance initializer runs after the field initializer above it, so className is
 		// already set here.
 		logger = LogManager.getLogger(className);
 	}

	@RestAction(value = "#", method = "GET")
	public LicenseState info() {
		try {
			boolean validLicense = LicenseChecker.isLicenseValid(request.getServletContext());
			if (!validLicense) {
				throw new Exception(MessageBundle.getMessage(request.getServletContext(), "LICENSEINVALID"));
			}
			LicenseInfo info = (LicenseInfo) request.getServletContext().getAttribute("CACHE-Verify");
			return new LicenseState(info.expiryDate);
		} catch (Exception e) {
			logger.error("Invalid license: " + e.getMessage());
			return new LicenseState(e.getMessage());
		}
	}
}
