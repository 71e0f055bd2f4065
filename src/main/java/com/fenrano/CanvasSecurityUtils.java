/*
 * Static helpers for request handling: reversible string encryption with a triple-DES key tied to
 * the local host name, salted SHA-256 password hashes, splitting a one-line CSV list into trimmed
 * values, a loose numeric check, and a check that a referring URL falls under the proxy URL or a
 * configured allowed base path. encrypt and decrypt derive the key and IV the same way, so text
 * encrypted on one host decrypts only on a host with the same name. The crypto helpers log their
 * failures and return null or an empty string instead of throwing.
 */
package com.fenrano;

import com.fenrano.rest.ApiException;
import com.fenrano.rest.JsonResult;
import com.fenrano.rest.api.pojo.AppSetting;

import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class CanvasSecurityUtils {

    private static final Logger log = LogManager.getLogger("TextHelper");

    /**
     * Upper-cased host name, or UNKNOWN when it cannot be resolved, followed by a fixed
     * 24-character suffix, so the string is always at least 24 bytes long and its first bytes vary
     * by host.
     */
    private static final String secretKey = LicenseInfo.getLocalHostName() + "HG6IG0awtjcx5434f9gez93l";


    /**
     * Returns the Base64 form of the DESede/CBC/PKCS5 ciphertext of the UTF-8 bytes. Null input is
     * encrypted as the empty string, so it comes back from decrypt as empty, not null. Any failure
     * is logged and yields null.
     */
    public static String encrypt(final String string) {
        try {
            // Use the first 192 bits of the key string
            final byte[] keyBytes = Arrays.copyOf(secretKey.getBytes(UTF_8), 24);

            // Repeat the first 8 bytes as the last 8 (K3 = K1)
            for (int j = 0, k = 16; j < 8; ) {
                // Example with host name WEB01: bytes 0 to 4 hold the host name and 5 to 23 come
                // from the suffix, then this loop overwrites 16 to 23 with 0 to 7, leaving 16
                // independent key bytes.
                keyBytes[k++] = keyBytes[j++];
            }
            final SecretKey key = new SecretKeySpec(keyBytes, "DESede");
            // The 8-byte IV matches the DES block size and must equal the one in decrypt; with CBC
            // a different IV corrupts the first decrypted block.
            final IvParameterSpec iv = new IvParameterSpec(
                "USAJTGAW".getBytes(UTF_8));
            final Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            final byte[] plainTextBytes = string == null ? "".getBytes(UTF_8) : string.getBytes(UTF_8);
            final byte[] cipherText = cipher.doFinal(plainTextBytes);
            return DatatypeConverter.printBase64Binary(cipherText);
        } catch (final Exception e) {
            log.error("Could not encrypt string", e);
        }
        return null;
    }

    /**
     * Reverses encrypt with the same key and IV derivation and treats null as empty input.
     * Ciphertext made under another key, for example on a host with a different name, usually
     * fails the padding check in doFinal, which is logged and returns null.
     */
    public static String decrypt(final String string) {
        try {
            final byte[] keyBytes = Arrays.copyOf(secretKey.getBytes(UTF_8), 24);
            // Repeat the first 8 bytes as the last 8 (K3 = K1)
            for (int j = 0, k = 16; j < 8; ) {
                keyBytes[k++] = keyBytes[j++];
            }
            final SecretKey key = new SecretKeySpec(keyBytes, "DESede");
            final IvParameterSpec iv = new IvParameterSpec("USAJTGAW".getBytes(UTF_8));
            final Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, key, iv);
            final byte[] plainText = decipher
                .doFinal(DatatypeConverter.parseBase64Binary(string == null ? "" : string));
            return new String(plainText, UTF_8);
        } catch (final Exception e) {
            log.error("Could not decrypt string", e);
        }
        return null;
    }

    /**
     * Hashes server|USER|password with SHA-256 and returns 44 Base64 characters for the 32-byte
     * digest. The user name is upper-cased so it matches regardless of case, while the password
     * keeps its case. Example: server S1, user bob and password pw hash the text S1|BOB|pw.
     */
    public static String hashPassword(final String user, final String password, final String server) {
        // The server name is part of the hashed text, so an empty or null server is refused before
        // any hashing.
        if (StringUtils.isEmpty(server)) {
            throw new IllegalArgumentException("server name can not be blank or null");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encoded = digest.digest((server + "|" + user.toUpperCase() + '|' + password).getBytes(UTF_8));
            return DatatypeConverter.printBase64Binary(encoded);
        } catch (final Exception e) {
            log.error("Unable to hash password for user:" + user, e);
        }
        // Reached only after a failure, such as a null user making toUpperCase throw, so callers
        // get an empty string rather than null.
        return "";
    }

    /**
     * Splits the first record of value, read in the Excel CSV dialect, into fields. Each field is
     * trimmed, and one pair of surrounding double quotes that the parser left in place is removed.
     * Null yields an empty array, and a parse error becomes an ApiException with status 400.
     */
    public static String[] parseElements(final String value) {
        List<String> ret = new ArrayList<>();
        if (value != null) {
            try (StringReader sr = new StringReader(value)) {
                CSVParser parser = CSVFormat.EXCEL.parse(sr);
                // Only the first record is used
                Iterator<CSVRecord> records = parser.iterator();
                if (records.hasNext()) {
                    CSVRecord record = records.next();
                    for (String s : record) {
                        s = s.trim();
                        // Quotes survive parsing when spaces come before them: the field  "b"
                        // with its spaces trims to "b" and is then unwrapped to b. Requiring at
                        // least 3 characters leaves a bare pair of quotes unchanged.
                        if (s.length() >= 3 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
                            s = s.substring(1, s.length() - 1);
                        }
                        // Trimmed again so spaces that sat inside the quotes are removed as well.
                        ret.add(s.trim());
                    }
                }
            } catch (Exception e) {
                log.error("Unable to parse elements: " + value, e);
                throw new ApiException(JsonResult.error(400, "Unable to parse elements: " + value));
            }

        }
        return ret.toArray(new String[0]);
    }

    /**
     * Drops every comma and dot before StringUtils.isNumeric, so 1,234.5 and also 1.2.3 count as
     * numeric. Input made only of separators becomes empty and is not numeric, and null throws.
     */
    public static boolean isNumeric(final String str) {
        return StringUtils.isNumeric(str.replace(",", "").replace(".", ""));
    }

    /**
     * Same as the four-argument form with excludeApiPath false, so proxyUrl gets a trailing slash
     * before the comparison.
     */
    public static boolean isAllowedUrl(ServletContext ctx, String proxyUrl, String referer) {
        return isAllowedUrl(ctx, proxyUrl, referer, false);
    }

    /**
     * Accepts the referer when it starts with proxyUrl, or with proxyUrl without an explicit
     * default port. Otherwise it falls back to the configured allowed base paths. A null referer
     * skips the prefix checks and is rejected by the fallback.
     */
    public static boolean isAllowedUrl(ServletContext ctx, String proxyUrl, String referer, boolean excludeApiPath) {
        boolean allowUrlProxy = false;
        if (referer != null) {
            if (!excludeApiPath) {
                proxyUrl = proxyUrl.endsWith("/") ? proxyUrl : proxyUrl + "/";
            }
            if (referer.startsWith(proxyUrl)) {
                allowUrlProxy = true;
            } else if (proxyUrl.startsWith("http:") && proxyUrl.indexOf(":80/") != -1) {
                if (referer.startsWith(proxyUrl.replace(":80/", "/"))) allowUrlProxy = true;
            } else if (proxyUrl.startsWith("https:") && proxyUrl.indexOf(":443/") != -1) {
                if (referer.startsWith(proxyUrl.replace(":443/", "/"))) allowUrlProxy = true;
            }
        }
        if (!allowUrlProxy) {
            // It is the referer, not proxyUrl, that gets matched against the allowed paths.
            allowUrlProxy = isWhitelistedPath(ctx, referer);
        }
        return allowUrlProxy;
    }

    /**
     * Reads the allowed base paths from AppSetting on every call and accepts the URL as soon as
     * one path is a prefix of it. A null URL is rejected. Every rejection, null included, is
     * logged as a warning.
     */
    private static boolean isWhitelistedPath(ServletContext ctx, String proxyUrl) {
        boolean allowUrlProxy = false;
        if (proxyUrl != null) {
            // First check if path is in whitelist
            AppSetting appSettings = AppSetting.open(ctx);
            List<String> whitelistPaths = appSettings.getPrinterAllowedBasePaths();
            if (log.isDebugEnabled()) {
                log.debug("Whitelisted Paths: " + whitelistPaths);
            }
            for (String allowedPath : whitelistPaths) {
                // Check if the path starts with the allowed path
                if (proxyUrl.startsWith(allowedPath)) {
                    allowUrlProxy = true;
                    break;
                }
            }
        }
        if (!allowUrlProxy) {
            log.warn("URL [" + proxyUrl + "] not found on our allowed Paths within Canvas.");
        }
        return allowUrlProxy;
    }
}
