package com.fenrano;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.AppSetting;

import java.io.File;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class LicenseInfo {
    public String customerName;
    public String productName;
    public Date startDate;
    public Date expiryDate;
    /**
     * Creation time; LicenseChecker reloads the license once this is more than 20 minutes old.
     */
    public Date loadedAt = new Date();


    /**
     * Returns the configured relative upload dir ending in a separator, so "uploads" becomes
     * "uploads/". A leading '.', '/' or '\' after trimming is rejected with a 400. An empty or
     * all-space value throws StringIndexOutOfBoundsException.
     */
    public static String getFileUploadDir(HttpServletRequest request) {

        AppSetting settings = AppSetting.open(request.getServletContext());
        String fileUploadDir = settings.getFileUploadDirRelativePath();

        if (fileUploadDir.trim().charAt(0) == '.' || fileUploadDir.trim().charAt(0) == '/' || fileUploadDir.trim().charAt(0) == '\\') {
            throw new ApiException(JsonResult.error(400, MessageBundle.getMessage(request.getServletContext(), "FILEDELETEINVALIDBASEDIRERROR")));
        }
        if (fileUploadDir.charAt(fileUploadDir.length() - 1) != '/' && fileUploadDir.charAt(fileUploadDir.length() - 1) != '\\') {
            fileUploadDir += "/";
        }
        return fileUploadDir;
    }

    /**
     * True when purePath starts with basePath, ignoring case, and is not under a reserved folder
     * right below it. With base /app on a '/' system, /app/Admin/x is refused.
     */
    public static boolean isSafeSubPath(String basePath, String purePath) {
        // Comparisons should be done with both paths in lower-case,
        // or both in upper-case; doesn't matter which, just has to be the same.
        // Otherwise, an actual path that has a different case would be mis-detected.
        basePath = basePath.toLowerCase();
        purePath = purePath.toLowerCase();

        // It is not possible for a subPath to be "safe" if it doesn't start with basePath.
        if (!purePath.startsWith(basePath)) {
            return false;
        }

        // Make sure that specific reserved directory names aren't used.
        if (
                    purePath.startsWith(basePath + File.separator + "web-inf") ||
                    purePath.startsWith(basePath + File.separator + "admin") ||
                    purePath.startsWith(basePath + File.separator + "assets") ||
                    purePath.startsWith(basePath + File.separator + "help") ||
                    purePath.startsWith(basePath + File.separator + "lang") ||
                    purePath.startsWith(basePath + File.separator + "meta-inf")
        ) {
            return false;
        }

        return true;
    }

    /**
     * Upper-cased host name, or UNKNOWN if it cannot be resolved. CanvasSecurityUtils derives its
     * key from this, so renaming the host changes that key.
     */
    public static String getLocalHostName() {
        try {
            java.net.InetAddress localMachine = java.net.InetAddress.getLocalHost();
            return localMachine.getHostName().toUpperCase();
        } catch (final java.net.UnknownHostException uhe) {
            // Host could not be identified; treat the host as UNKNOWN.
            return "UNKNOWN";
        }
    }
}
