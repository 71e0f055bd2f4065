/*
 * Decides whether the license is still valid. The loaded LicenseInfo is cached as a servlet
 * context attribute and reloaded once that copy is over 20 minutes old, from WEB-INF/License.xml
 * or, when that file is missing, conf/Canvas.xml two levels up. Any load or read error becomes an
 * ApiException with status 500 and the localized LICENSEINVALID message, and an expired license
 * returns false.
 */
package com.fenrano;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;

import java.io.File;
import java.util.Date;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.time.DateUtils;

public final class LicenseChecker {
    private static String licenseCacheKey = "CACHE-Verify";

    public static boolean isLicenseValid(ServletContext servletContext) {

        try {
            LicenseInfo licenseInfo = (LicenseInfo) servletContext.getAttribute(licenseCacheKey);
            // loadedAt is set when LicenseInfo is constructed, so the age counts from the last
            // load.
            if (licenseInfo == null || licenseInfo.loadedAt.getTime() < DateUtils.addMinutes(new Date(), -20).getTime()) {
                try {
                    String licenseFilePath = servletContext.getRealPath("/WEB-INF/License.xml");
                    File licenseFile = new File(licenseFilePath);
                    if (!licenseFile.exists()) {
                        licenseFilePath = servletContext.getRealPath("../../conf/Canvas.xml");
                    }
                    licenseInfo = LicenseValidator.loadLicense(licenseFilePath);
                    servletContext.setAttribute(licenseCacheKey, licenseInfo);
                } catch (Exception e1) {
                    throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(servletContext, "LICENSEINVALID")));
                }
            }

            licenseInfo = (LicenseInfo) servletContext.getAttribute(licenseCacheKey);

            // An expiry equal to the current millisecond already counts as expired.
            if (licenseInfo.expiryDate.getTime() <= System.currentTimeMillis()) {
                return false;
            }
        } catch (ApiException e) {
            // Rethrown as it is, so the load failure above is not wrapped a second time by the
            // generic handler.
            throw e;
        } catch (Exception e1) {
            throw new ApiException(JsonResult.error(500, MessageBundle.getMessage(servletContext, "LICENSEINVALID")));
        }
        return true;
    }
}
