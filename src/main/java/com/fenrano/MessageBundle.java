package com.fenrano;

import com.fenrano.rest.Helper;
import com.fenrano.rest.api.pojo.AppSetting;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Looks up server messages from a locale JSON file, cached in the servlet context after the first
 * successful load.
 */
public final class MessageBundle {

	private final static Logger log = LogManager.getLogger("MessageUtils");

	private static String cacheAttributeName = "CACHE-MESSAGES";
	private static String langPath = "/lang";
	private static String defaultLocalePath = langPath + "/locale-en.json";

	/**
	 * A failed load caches nothing and returns null, so the next call tries again.
	 */
	private static Map<String, String> loadMessages(final ServletContext context) {
		Map<String, String> map = null;
		try {
			Object obj1 = context.getAttribute(cacheAttributeName);
			if (obj1 == null) {
				try {
					AppSetting setting = AppSetting.open(context);
					String path1 = langPath + "/locale-" + setting.getLocale().trim() + ".json";
					File file1 = new File(context.getRealPath(path1));
					// Fallback for unsupported locales to English
					if (!file1.exists()) {
						file1 = new File(context.getRealPath(defaultLocalePath));
					}
					
					String jsonFile = FileUtils.readFileToString(file1, StandardCharsets.UTF_8);
					final Gson gson3 = Helper.buildGson();
					map = gson3.fromJson(jsonFile, new LocaleMapTypeToken().getType());
					
					context.setAttribute(cacheAttributeName, map);
				} catch (IOException e1) {
					log.error("Unable to retrieve the server messages file", e1);
				}
			} else {
				map = (Map<String, String>)obj1;
			}
		} catch (Exception e2) {
			log.error("Error Retrieving Locale file.", e2);
		}
		return map;
	}

	/**
	 * Returns the id itself when it has no message or the messages could not be loaded.
	 */
	public static String getMessage(final ServletContext context, final String idStr) {
		final Map<String, String> map = loadMessages(context);
		if (map != null && map.containsKey(idStr)) {
			return map.get(idStr);
		}
		return idStr;
	}
}
