/*
 * Looks up localized messages from a JSON file chosen by the configured locale, loading it on
 * first use and caching the map as a servlet context attribute so later calls reuse it.
 */
package com.fenrano;

import com.fenrano.rest.Helper;
import com.fenrano.rest.api.pojo.AppSetting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class MessageBundle {

	private final static Logger log = LogManager.getLogger("MessageUtils");

	private static String cacheAttributeName = "CACHE-MESSAGES";
	private static String langPath = "/lang";
	private static String defaultLocalePath = langPath + "/locale-en.json";

	private static Map<String, String> loadMessages(final ServletContext context) {
		Map<String, String> map = null;
		try {
			Object cached = context.getAttribute(cacheAttributeName);
			if (cached == null) {
				try {
					AppSetting setting = AppSetting.open(context);
					// For locale "fr" this gives /lang/locale-fr.json, with surrounding spaces
					// trimmed. A missing file falls back to the English file.
					String localePath = langPath + "/locale-" + setting.getLocale().trim() + ".json";
					File localeFile = new File(context.getRealPath(localePath));
					// Fallback for unsupported locales to English
					if (!localeFile.exists()) {
						localeFile = new File(context.getRealPath(defaultLocalePath));
					}
					
					String jsonFile = FileUtils.readFileToString(localeFile, StandardCharsets.UTF_8);
					map = Helper.buildGson().fromJson(jsonFile, new LocaleMapTypeToken().getType());
					
					// Only a successful load is cached; after a failure the next call tries again.
					context.setAttribute(cacheAttributeName, map);
				} catch (IOException e1) {
					log.error("Unable to retrieve the server messages file", e1);
				}
			} else {
				map = (Map<String, String>)cached;
			}
		} catch (Exception e2) {
			log.error("Error Retrieving Locale file.", e2);
		}
		// Null when loading failed, including when the settings or their locale are null, since
		// that throws into the outer catch.
		return map;
	}

	public static String getMessage(final ServletContext context, final String idStr) {
		final Map<String, String> map = loadMessages(context);
		// Unknown ids, or no map at all, return the id itself, so callers get a non-null string
		// whenever the id is non-null.
		if (map != null && map.containsKey(idStr)) {
			return map.get(idStr);
		}
		return idStr;
	}
}
