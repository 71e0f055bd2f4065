/*
 * Loads the user and group lists from a JSON file under WEB-INF, fills in defaults, writes the
 * file back when anything was added or changed, and caches the object in the ServletContext. open
 * uses the cache window from the settings: within it the cached object is returned, and after it
 * the object is reused only if the file's modification time is unchanged. save writes the current
 * state pretty-printed and refreshes the cache entry.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AppSecurity {

	private static String PATH = "/WEB-INF/config/security.json";
	private static String CACHEKEY = "CACHE-APPSECURITY";
	private static final Logger logger = LogManager.getLogger("AppSecurity");

	private List<AppGroup> groups;
	private List<AppUser> users;

	/**
	 * Transient, so Gson leaves the cache bookkeeping out of the saved JSON.
	 */
	private transient Date lastCheck = new Date();
	private transient long lastModified;

	public static AppSecurity open(ServletContext ctx) {

		File file = new File(ctx.getRealPath(PATH));

		if (ctx.getAttribute(CACHEKEY) != null) {

			AppSecurity security = (AppSecurity) ctx.getAttribute(CACHEKEY);

			// Check if cache is expired
			AppSetting setting = AppSetting.open(ctx);
			Date validDate = DateUtils.addMinutes(security.lastCheck, setting.getCacheTimeLapseInMinutes());

			// Example: a 10 minute lapse with lastCheck at minute 0 means calls up to minute 10
			// skip the file check entirely.
			if (validDate.before(new Date())) {
				// Check if file has changed
				if (file.exists() && security.lastModified == file.lastModified()) {
					// Revalidate cache
					security.lastCheck = new Date();
					return security;
				}

			} else {
				return security;
			}
		}

		AppSecurity security = null;

		// Read existing security, if any
		boolean save = false;
		// Set when parsing fails, so defaults are used in memory but the file that could not be
		// read is never replaced.
		boolean unreadable = false;

		if (file.exists()) {
			try {
				Gson GSON = new GsonBuilder().create();
				String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
				security = GSON.fromJson(json, AppSecurity.class);
				// Gson returns null for empty input, so an empty file is treated as an empty
				// configuration.
				if (security == null) {
					security = new AppSecurity();
				}
			} catch (Exception e) {
				logger.error("Unable to load security from file, using default profiles", e);
				// Create a default security, but leave the file as it is
				security = new AppSecurity();
				unreadable = true;
			}
		} else {
			security = new AppSecurity();
			// A missing file always leads to a save, which creates it.
			save = true;
		}

		// Ensure that users exists
		if (security.users == null) {
			security.users = new ArrayList<AppUser>();
			save = true;
		}

		// Ensure Groups exists
		if (security.groups == null) {
			security.groups = new ArrayList<AppGroup>();
			save = true;
		}

		// Add the default admin user
		if (security.users.size() == 0) {
			// An empty user list gets a built-in admin user, so there is always at least one
			// account.
			security.users.add(new AppUser("admin", "canvas"));
			save = true;
		}

		// Ensure password are encrypted
		for (AppUser user : security.users) {
			// A null or empty password is normalized to "" and marked for saving.
			if (StringUtils.isEmpty(user.getPassword())) {
				user.setPassword("");
				save = true;
				// next
				continue;
			}

			// A password without the leading "@" is passed back through setPassword and marked for
			// saving; passwords starting with "@" are left as they are.
			if (!user.getPassword().startsWith("@")) {
				user.setPassword(user.getPassword());
				save = true;
				// next
				continue;
			}
		}

		// Add the default admin group
		if (security.groups.size() == 0) {
			security.groups.add(new AppGroup("admin", "Full access to all administration features", "admin"));
			save = true;
		}

		// Save ? Never over a file that could not be read
		if (save && !unreadable) {
			// Writing only when something changed keeps an unchanged file from being rewritten on
			// each reload.
			security.save(ctx);
		}

		// Recorded after any save, so the stored timestamp matches the file just written; it is 0
		// if the file is still missing.
		security.lastModified = file.lastModified();
		security.lastCheck = new Date();

		ctx.setAttribute(CACHEKEY, security);

		return security;
	}

	@SneakyThrows
	public void save(ServletContext ctx) {
		// Write it pretty
		Gson GSON = new GsonBuilder().setPrettyPrinting().create();

		// Overwrites the whole file with this object; transient fields are not included.
		FileUtils.writeStringToFile(new File(ctx.getRealPath(PATH)), GSON.toJson(this),
				StandardCharsets.UTF_8);

		this.lastCheck = new Date();
		// Stores this instance as the cache entry, so later open calls return it until the window
		// passes.
		ctx.setAttribute(CACHEKEY, this);
	}

	/**
	 * Private, so instances come only from open, either through Gson or through the default path.
	 */
	private AppSecurity() {
	}

	public List<AppGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<AppGroup> groups) {
		this.groups = groups;
	}

	public List<AppUser> getUsers() {
		return users;
	}

	public void setUsers(List<AppUser> users) {
		this.users = users;
	}
	
	@Override
  public String toString() {
    return "AppSecurity [groups=" + groups + ", users=" + users + "]";
  }
}
