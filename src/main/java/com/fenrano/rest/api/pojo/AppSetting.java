/*
 * Loads the web application's settings from a JSON file, fills in a default for every missing key,
 * and keeps one instance per servlet context as a context attribute. open is the entry point: it
 * returns the cached instance until cacheTimeLapseInMinutes has passed, then checks the file's
 * timestamp and re-reads the file only when it changed or is gone. After reading, it applies the
 * defaults, rebuilds the theme lists from folders on disk, and writes the file back when any
 * default was added. save writes the current object as pretty-printed JSON, encrypting the SMTP
 * password first, and re-caches it under the same attribute. The remaining members are plain
 * accessors over the deserialized fields.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.CanvasSecurityUtils;
import com.fenrano.rest.api.MdxQueries;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Gson-mapped settings object; each non-transient instance field is read from and written to the
 * JSON file by name, so renaming a field changes its key in the file.
 */
public class AppSetting {

	/**
	 * Context paths for which open sets demo to true when the file gives no demo value; the
	 * comparison ignores case.
	 */
	private static String CONTEXTPATH_SAMPLE = "/samples";
	private static String CONTEXTPATH_APPBASE = "/appbase";
	
	/**
	 * Resolved through ServletContext.getRealPath, so it is relative to the web application root;
	 * open reads this file and save writes it.
	 */
	private static String PATH = "WEB-INF/config/settings.json";
	/**
	 * Each subfolder here, except the fonts folder, becomes one entry in themes.
	 */
	private static String THEMESPATH = "assets/css/bootstrap";
	/**
	 * Files in this folder named with the theme- prefix become entries in editorThemes.
	 */
	private static String EDITORTHEMEPATH = "admin/js/ace";
	/**
	 * Attribute name shared by open and save, so both hand out the same instance for a given
	 * servlet context.
	 */
	private static String CACHEKEY = "CACHE-APPSETTINGS";
	/**
	 * Matched without regard to case, so a Fonts or FONTS folder is also left out of the themes
	 * list.
	 */
	private static String DEFAULTFONTSFOLDER = "fonts";
	private static final Logger logger = LogManager.getLogger(AppSetting.class.getSimpleName());
	
	private Boolean showSamplesMenu;
	private Boolean showAdminMenu;
	private Boolean showSystemMenu;
	private String applicationName;
	private String theme;
	private String adminTheme;
	private String editorTheme;
	private String tm1MenuDimension;
	private Boolean demo;
	private AppMenuItem rootMenu;
	private Boolean showSideBar;
	private Boolean useCustomNavigation;
	private Boolean showWatchCounter;
	private Boolean deleteCellsets;
	private Boolean enableSecurityCheck;
    private Boolean enableClickJackingFilter;
    private Boolean showSystemDiagnostics;
	private Boolean enableDemoMapsAPI;
	private Boolean enablePopupOnLogin;
	
	/**
	 * Not transient, so both lists are written to the file, but open rebuilds them from the
	 * folders on every load and replaces whatever the file held.
	 */
	private List<String> themes;
	private List<String> editorThemes;
	
	// Calculated, not saved
	private transient Date lastCheck = new Date();
	/**
	 * Timestamp of the settings file when open last loaded or wrote it; a cached instance is
	 * reused only while the file still has this timestamp.
	 */
	private transient long lastModified;
	
	private String locale;
	/**
	 * Minutes a cached instance is returned without looking at the file; open sets it to 1 when
	 * the file has no value.
	 */
	private Integer cacheTimeLapseInMinutes;
	private Integer printerOutputWaitingPeriod;
	private Integer printerExecutionTimeout;
	private String fileUploadDirRelativePath;
	private String viewsSourceDirPath;
	private Boolean disableOverridesForExport;
	private Boolean disableMaskingForExport;
	private String logPulseAddress;
	/**
	 * Primitive, so it is never null; open applies no default to it, and a file without this key
	 * leaves it false.
	 */
	private boolean logToFile = false;
	// SMTP email settings
	private String smtpServer;
	private int smtpPort = 25; 
	private boolean smtpSSL = false;
	private String smtpUser;
	private String smtpPassword;
	private String smtpEmailFrom;
	private Integer smtpEmailSendGap = 2;
	private Integer taskPrintPdfRetry = 3;
	//Printer settings
	private int printDPI;
	private int printPageCheckAttempts;
	private String printerVersion;
	private String printerPath;
	private String printerBaseUrl;
	private Integer printerPollerInterval;
	private Integer printerPollerIntervalMaxRetry;
	private Integer printerScale;
	private Integer printerStartingPort;
	private Integer printerMaxInstance;
	private Integer printerPauseBeforePrint;
	private Integer printerMaxPageSizeInMB;
	private Integer printerPauseBeforeForceShutdown;
	private Integer printerBrowserHandleRetryWait;
	private String printerOnPageNavigationWaitForKeyword;//Wait condition when navigating to the page to print, networkIdle by default
	private List<String> printerAdditionalParameters;
	private String printerOutputFolderAndTimestampPrefix;
	private List<String> printerAllowedBasePaths;
	private Integer printerInstanceCountLimit;
	//Cache
	private int cacheGlobalTimeoutInMinutes;
	private int cacheSessionTimeoutInMinutes;
	//OIDC
	private Boolean enableOIDCErrorDisplay;
	private String ssoInactiveMessage;
	//Login
	private Boolean fullPageReloadOnLogin;
	//REST
	private List<RestPathEntry> allowedRestPaths;

	/**
	 * Private, so instances come only from open or from Gson's reflective construction during
	 * deserialization.
	 */
	private AppSetting() {}

	/**
	 * Returns the shared settings for ctx, reusing the cached copy when possible and otherwise
	 * loading, completing and, if needed, rewriting the file. Never returns null: a missing, empty
	 * or unreadable file yields an object filled with defaults.
	 */
	public static AppSetting open(ServletContext ctx) {
		// save marks that a default was added or that the file is missing and must be written;
		// unreadable blocks that write so a broken file stays on disk untouched.
		boolean save = false;
		boolean unreadable = false;
		AppSetting res;
		File appSettingFile = new File(ctx.getRealPath(PATH));
		// The cached object is replaced only when the file check below falls through, so callers
		// in the same context share one instance between reloads.
		if(ctx.getAttribute(CACHEKEY) != null) {
			// We have used this object
			res = (AppSetting) ctx.getAttribute(CACHEKEY); 
			// Example: lastCheck at 10:00 with a lapse of 1 gives 10:01; at 10:00:30 that is not
			// before now, so the cache is returned as is; at 10:02 it is, so the file timestamp is
			// compared.
			if(DateUtils.addMinutes(res.lastCheck, res.cacheTimeLapseInMinutes).before(new Date())) {
				// When the file was deleted or its timestamp changed, control falls through and
				// the file is loaded again or recreated from defaults.
				if(appSettingFile.exists() && res.lastModified == appSettingFile.lastModified()) {
					// File exists and has not been modified, return from cache and set new last check date
					res.lastCheck = new Date();
					return res;
				}
			} else {
				// No need to re-read the configuration
				return res;
			}
		}
		
		if (appSettingFile.exists()) {
			try {
				// A plain Gson instance is enough for reading; pretty printing matters only when
				// writing.
				Gson gson = new GsonBuilder().create();
				// A read or parse failure in this block is caught by the handler below, which
				// covers both I/O and JSON syntax errors.
				String content = FileUtils.readFileToString(appSettingFile, StandardCharsets.UTF_8);
				// Gson fills only the keys present in the file. Missing object fields stay null
				// and missing primitives stay 0, which is why the checks below test for null or 0.
				// A file with empty content makes Gson return null, which counts as no settings.
				res = gson.fromJson(content, AppSetting.class);
				if (res == null) {
					res = new AppSetting();
				}
			} catch (Exception e) {
				// The defaults are used, but the file is left as it is, so a mistake in it can be
				// mended without losing the other settings.
				logger.error("Unable to load settings from file, using default settings", e);
				res = new AppSetting();
				unreadable = true;
			}
		} else {
			// No file, create new object
			res = new AppSetting();
			save = true;
		}

		// Decided from the context path only when the file has no demo value; this branch does not
		// set save, so a file missing only this key is not rewritten because of it.
		if(res.demo == null) {
			// Are we running samples in multiple contexts?
			res.demo = false;
			if(ctx.getContextPath().equalsIgnoreCase(CONTEXTPATH_SAMPLE) || ctx.getContextPath().equalsIgnoreCase(CONTEXTPATH_APPBASE)) {
				res.demo = true;
			}
		}
		
		if(res.showSamplesMenu == null) {
			// Samples menu is missing from file
			res.showSamplesMenu = false;
			save = true;
		}
		// These two checks and the one after them leave showSamplesMenu equal to demo. Example:
		// demo true with showSamplesMenu false in the file becomes true and triggers a write.
		if(!res.showSamplesMenu && res.demo) {
			// We are setup for demo but samples menu is not showing
			res.showSamplesMenu = true;
			save = true;
		}
		if(res.showSamplesMenu && !res.demo) {
			// We are setup for no demo but samples menu is showing
			res.showSamplesMenu = false;
			save = true;
		}
		
		if(res.showAdminMenu == null) {
			// Admin menu is missing from file
			res.showAdminMenu = false;
			save = true;
		}

		// Unlike the samples and admin menus, the system menu defaults to shown.
		if(res.showSystemMenu == null) {
			res.showSystemMenu = true;
			save = true;
		}
		
		// Builds a one-item menu whose data carries the home key, so a new install still has a
		// start entry.
		if(res.rootMenu == null) {
			// Default Home button
			res.rootMenu = new AppMenuItem("<i class='fa fa-sign-in' ></i> Home");
			res.rootMenu.setExpanded(true);
			AppMenuData data = new AppMenuData("home");
			res.rootMenu.setData(data);
			save = true;
		}
		
		// isEmpty covers both a missing key and an empty string, so a blank name in the file is
		// replaced too; the same holds for theme, adminTheme and locale below.
		if(StringUtils.isEmpty(res.applicationName)) {
			// No application name for page titles and menu branding
			res.applicationName = "Canvas";
			save = true;
		}
		
		if(StringUtils.isEmpty(res.theme)) {
			res.theme = "default";
			save = true;
		}
		
		if(StringUtils.isEmpty(res.adminTheme)) {
			res.adminTheme = "default";
			save = true;
		}
		
		if(StringUtils.isEmpty(res.locale)) {
			res.locale = "en";
			save = true;
		}
		
		if(res.showSideBar == null) {
			res.showSideBar = true;
			save = true;
		}
		
		if(res.useCustomNavigation == null) {
			res.useCustomNavigation = false;
			save = true;
		}
		
		if(res.cacheTimeLapseInMinutes == null) {
			res.cacheTimeLapseInMinutes = 1;
			save = true;
		}
		
		if(res.printerOutputWaitingPeriod == null) {
			res.printerOutputWaitingPeriod = 10;
			save = true;
		}

		if(res.printerExecutionTimeout == null) {
			res.printerExecutionTimeout = 60;
			save = true;
		}
		
		if(res.printerVersion == null) {
			res.printerVersion = "2";
			save = true;
		}
		// Tested on smtpServer alone: when it is missing, the sender, user and password are all
		// set to empty strings, even if the file held values for them.
		if(res.smtpServer == null) {
		    res.smtpServer = "";
	        res.smtpEmailFrom = "";
	        res.smtpUser = "";
	        res.smtpPassword = "";
			save = true;
		} 
		if(res.smtpEmailSendGap == null) {
		    res.smtpEmailSendGap = 2;
		    save = true;
		}
		
		// Populate available themes
		res.themes = new ArrayList<String>();
		File themesDir = new File(ctx.getRealPath(THEMESPATH));
		// When the folder is missing or is a file, the list stays empty and no error is raised.
		if(themesDir.exists() && themesDir.isDirectory()) {
			for(File themeDir : themesDir.listFiles()){
				if(themeDir.isDirectory() && themeDir.getName() != null && !themeDir.getName().equalsIgnoreCase(DEFAULTFONTSFOLDER)) {
					res.themes.add(themeDir.getName());
				}
			}
		}
		
		// Populate available editor themes
		res.editorThemes = new ArrayList<String>();
		File editorThemesDir = new File(ctx.getRealPath(EDITORTHEMEPATH));
		if(editorThemesDir.exists() && editorThemesDir.isDirectory()) {
			for(File themeDir : editorThemesDir.listFiles()) {
				// Only plain files count; subfolders are skipped even if their names start with
				// theme-.
				if(!themeDir.isDirectory() && themeDir.getName().startsWith("theme-")) {
					// The base name drops the extension and substring(6) drops the six-character
					// theme- prefix. Example: theme-monokai.js gives theme-monokai, then monokai.
					String themeName = FilenameUtils.getBaseName(themeDir.getName()).substring(6);
					res.editorThemes.add(themeName);
				}
			}
		}
		
		// Null only, so an empty string from the file is kept, unlike theme and adminTheme which
		// also replace empty values.
		if(res.editorTheme == null) {
			res.editorTheme = "monokai";
			save = true;
		}
		
		// File directory 
		if(res.fileUploadDirRelativePath == null) {
			res.fileUploadDirRelativePath = "files";
			save = true;
		}
		
		// Delete cellsets
		if(res.deleteCellsets == null) {
			res.deleteCellsets = false;
		}
		
		// Default print DPI
		if(res.printDPI == 0) {
			res.printDPI = 170;
			save = true;
		}
		// Default print engine retries in triggered tasks
		if(res.taskPrintPdfRetry == null) {
			res.taskPrintPdfRetry = 3;
			save = true;
		}
		
		// Default page check attempts for the print engine
		if(res.printPageCheckAttempts == 0) {
			res.printPageCheckAttempts = 100;
			save = true;
		}
		
		if(res.enableSecurityCheck == null) {
			res.enableSecurityCheck = false;
			save = true;
		}
		
		
		if(res.enablePopupOnLogin == null) {
			res.enablePopupOnLogin = true;
			save = true;
		}
		
		if(res.enableClickJackingFilter == null) {
			res.enableClickJackingFilter = true;
			save = true;
		}
			
		if(res.showWatchCounter == null) {
			res.showWatchCounter = false;
			save = true;
		}
		
		if (res.showSystemDiagnostics == null) {
			res.showSystemDiagnostics = false;
			save = true;
		}

		if (res.enableDemoMapsAPI == null) {
			res.enableDemoMapsAPI = true;
			save = true;
		}
		
		if (res.cacheGlobalTimeoutInMinutes == 0) {
			res.cacheGlobalTimeoutInMinutes = 5;
			save = true;
		}
		
		if (res.cacheSessionTimeoutInMinutes == 0) {
			res.cacheSessionTimeoutInMinutes = 5;
			save = true;
		}

		// The default comes from MdxQueries.viewsConfigPath; getCalculatedViewsSourceDirPath later
		// turns this value into a real path.
		if (res.viewsSourceDirPath == null) {
			res.viewsSourceDirPath = MdxQueries.viewsConfigPath;
			save = true;
		}
		
		if (res.printerPath == null) {
			res.printerPath = "../../printer";
			save = true;
		}
		
		if (res.printerPollerInterval == null) {
			res.printerPollerInterval = 100;
			save = true;
		}
		
		if (res.printerPollerIntervalMaxRetry == null) {
			res.printerPollerIntervalMaxRetry = 600;
			save = true;
		}
		
		if (res.printerScale == null) {
			res.printerScale = 50;
			save = true;
		}
		
		if (res.printerStartingPort == null) {
			res.printerStartingPort = 9000;
			save = true;
		}
		
		if (res.printerMaxInstance == null) {
			res.printerMaxInstance = 10;
			save = true;
		}
		
		if (res.printerPauseBeforePrint == null) {
			res.printerPauseBeforePrint = 500;
			save = true;
		}
		
		if (res.printerPauseBeforeForceShutdown == null) {
			res.printerPauseBeforeForceShutdown = 500;
			save = true;
		}
		
		// Empty lists rather than null, so callers can iterate both printer lists without null
		// checks; allowedRestPaths below is handled the same way.
		if (res.printerAdditionalParameters == null) {
			res.printerAdditionalParameters = new ArrayList<String>();
			save = true;
		}
		
		if (res.printerAllowedBasePaths == null) {
			res.printerAllowedBasePaths = new ArrayList<String>();
			save = true;
		}
		
		if (res.printerBaseUrl == null) {
			res.printerBaseUrl = "http://localhost";
			save = true;
		}
		
		if (res.printerMaxPageSizeInMB == null) {
			res.printerMaxPageSizeInMB = 10;
			save = true;
		}
		
		if (res.printerOnPageNavigationWaitForKeyword == null) {
			res.printerOnPageNavigationWaitForKeyword = "networkIdle";
			save = true;
		}
		
		if (res.printerBrowserHandleRetryWait == null) {
			res.printerBrowserHandleRetryWait = 1000;
			save = true;
		}
		
		if(res.printerOutputFolderAndTimestampPrefix == null) {
			res.printerOutputFolderAndTimestampPrefix = "-";
			save = true;
		}
		
		if(res.printerInstanceCountLimit == null) {
			res.printerInstanceCountLimit = 5;
			save = true;
		}
		
		if (res.enableOIDCErrorDisplay == null) {
			res.enableOIDCErrorDisplay = true;
			save = true;
		}
		
		if (res.ssoInactiveMessage == null) {
			res.ssoInactiveMessage = "Your session credentials has expired and you may need to login again. Proceed?";
			save = true;
		}
		
		if (res.fullPageReloadOnLogin == null) {
			res.fullPageReloadOnLogin = false;
			save = true;
		}		

		if (res.disableMaskingForExport == null) {
			res.disableMaskingForExport = false;
			save = true;
		}
		
		if (res.disableOverridesForExport == null) {
			res.disableOverridesForExport = false;
			save = true;
		}
		
		if (res.allowedRestPaths == null) {
			res.allowedRestPaths = new ArrayList<RestPathEntry>();
			save = true;
		}
		// Write only when a default was filled in or the file was missing, never over a file that
		// could not be read. A write failure is logged, and the in-memory object is still cached
		// and returned.
		if(save && !unreadable) {
			try {
				res.save(ctx);
			} catch (IOException e) {
				logger.error("Unable to write settings file to disk", e);
			}
		}
		// Read after the save call, so the timestamp matches the file just written and the next
		// check after the lapse does not see the write as an outside change. If the file still
		// does not exist, lastModified returns 0.
		res.lastModified = appSettingFile.lastModified();
		// Restarts the lapse window from this load, so the next file check happens only after
		// cacheTimeLapseInMinutes more minutes.
		res.lastCheck = new Date();
		ctx.setAttribute(CACHEKEY, res);
		return res;
	}

	/**
	 * Replaces a non-null password not starting with MdxQueries.doubleAt by @@ followed by the
	 * text from CanvasSecurityUtils.encrypt. It changes the in-memory field, not just the written
	 * copy.
	 */
	private void updateSmtp() {
		// Encrypt the smtp password unless it already carries the encrypted marker
		if(smtpPassword != null && !smtpPassword.startsWith(MdxQueries.doubleAt)) {
			smtpPassword = new StringBuilder("@@")
					.append(CanvasSecurityUtils.encrypt(smtpPassword)).toString();
		}
	}

	/**
	 * When viewsSourceDirPath starts with MdxQueries.fileScheme, compared without regard to case,
	 * that prefix is cut off before the rest is resolved through getRealPath; otherwise the whole
	 * value is resolved.
	 */
	public String getCalculatedViewsSourceDirPath(ServletContext ctx) {
		if (StringUtils.startsWithIgnoreCase(viewsSourceDirPath, MdxQueries.fileScheme)) {
			return ctx.getRealPath(viewsSourceDirPath.substring(MdxQueries.fileScheme.length()));
		}
		return ctx.getRealPath(viewsSourceDirPath);
	}
	
	/**
	 * Writes every non-transient field as pretty-printed JSON, overwriting the whole file, then
	 * caches this object under the shared attribute so later open calls in the same context return
	 * it.
	 */
	public void save(ServletContext ctx) throws IOException {
		File appSettingFile = new File(ctx.getRealPath(PATH));
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// Must run before toJson so the password in the written file is the encrypted form;
		// afterwards getSmtpPassword also returns that form.
		updateSmtp();
		FileUtils.writeStringToFile(appSettingFile, gson.toJson(this), StandardCharsets.UTF_8);
		// lastModified is not updated here, so once the lapse passes the next open sees a newer
		// file timestamp and reloads the file.
		lastCheck = new Date();
		ctx.setAttribute(CACHEKEY, this);
	}

	public AppMenuItem getRootMenu() {
		return rootMenu;
	}

	public void setRootMenu(AppMenuItem menu) {
		this.rootMenu = menu;
	}

	/**
	 * Unboxes the stored Boolean; open always fills showSamplesMenu before returning, as it does
	 * for the admin and system menu flags.
	 */
	public boolean isShowSamplesMenu() {
		return showSamplesMenu;
	}

	public void setShowSamplesMenu(boolean samplesIncluded) {
		this.showSamplesMenu = samplesIncluded;
	}

	public boolean isShowAdminMenu() {
		return showAdminMenu;
	}

	public void setShowAdminMenu(boolean showAdminMenu) {
		this.showAdminMenu = showAdminMenu;
	}

	public boolean isShowSystemMenu() {
		return showSystemMenu;
	}

	public void setShowSystemMenu(boolean showSystemMenu) {
		this.showSystemMenu = showSystemMenu;
	}

	/**
	 * Lists only the menu-related fields, not the full settings.
	 */
	@Override
	public String toString() {
		return "AppSetting [rootMenu=" + rootMenu + ", showSamplesMenu=" + showSamplesMenu + ", showAdminMenu="
				+ showAdminMenu + ", showSystemMenu=" + showSystemMenu + "]";
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getAdminTheme() {
		return adminTheme;
	}

	public void setAdminTheme(String adminTheme) {
		this.adminTheme = adminTheme;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTm1MenuDimension() {
		return tm1MenuDimension;
	}

	public void setTm1MenuDimension(String tm1MenuDimension) {
		this.tm1MenuDimension = tm1MenuDimension;
	}
	
	
	public Boolean getShowSideBar() {
		return showSideBar;
	}
	
	public void setUseCustomNavigation(Boolean useCustomNavigation) {
		this.useCustomNavigation = useCustomNavigation;
	}
	
	public Boolean getUseCustomNavigation() {
		return useCustomNavigation;
	}

	public void setShowSideBar(Boolean showSideBar) {
		this.showSideBar = showSideBar;
	}
	
	

	public Integer getCacheTimeLapseInMinutes() {
		return cacheTimeLapseInMinutes;
	}

	public void setCacheTimeLapseInMinutes(Integer cacheTimeLapseInMinutes) {
		this.cacheTimeLapseInMinutes = cacheTimeLapseInMinutes;
	}

	public Integer getPrinterOutputWaitingPeriod() {
		return printerOutputWaitingPeriod;
	}

	public void setPrinterOutputWaitingPeriod(Integer printerOutputWaitingPeriod) {
		this.printerOutputWaitingPeriod = printerOutputWaitingPeriod;
	}

	public Integer getPrinterExecutionTimeout() {
		return printerExecutionTimeout;
	}

	public void setPrinterExecutionTimeout(Integer printerExecutionTimeout) {
		this.printerExecutionTimeout = printerExecutionTimeout;
	}

	/**
	 * Holds the names found on disk by the last open; a list set here is replaced on the next
	 * load.
	 */
	public List<String> getEditorThemes() {
		return editorThemes;
	}
	
	public void setEditorThemes(List<String> editorThemes) {
		this.editorThemes = editorThemes;
	}
	
	public String getEditorTheme() {
		return editorTheme;
	}
	
	public void setEditorTheme(String editorTheme) {
		this.editorTheme = editorTheme;
	}

	public String getFileUploadDirRelativePath() {
		return fileUploadDirRelativePath;
	}

	public void setFileUploadDirRelativePath(String fileUploadDirRelativePath) {
		this.fileUploadDirRelativePath = fileUploadDirRelativePath;
	}
	
	/**
	 * Returns the wrapper type, so callers get the Boolean that open derived from the file or the
	 * context path.
	 */
	public Boolean isDemo() {
		return this.demo;
	}

	public void setDemo(Boolean demo) {
		this.demo = demo;
	}

	public Boolean getDeleteCellsets() {
		return deleteCellsets;
	}

	public void setDeleteCellsets(Boolean deleteCellsets) {
		this.deleteCellsets = deleteCellsets;
	}

	/**
	 * Derived from logPulseAddress and not stored: a null or empty address gives false, any other
	 * value gives true.
	 */
	public Boolean getEnablePulseLogging() {
		return !StringUtils.isEmpty(logPulseAddress);
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public boolean isSmtpSSL() {
		return smtpSSL;
	}

	public void setSmtpSSL(boolean smtpSSL) {
		this.smtpSSL = smtpSSL;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	/**
	 * After a save this is the encrypted form with its marker prefix, not the plain text.
	 */
	public String getSmtpPassword() {
		return smtpPassword;
	}

	/**
	 * A plain-text value set here stays plain in memory until the next save encrypts it.
	 */
	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public String getSmtpEmailFrom() {
		return smtpEmailFrom;
	}

	public void setSmtpEmailFrom(String smtpEmailFrom) {
		this.smtpEmailFrom = smtpEmailFrom;
	}

	public int getPrintDPI() {
		return printDPI;
	}

	public void setPrintDPI(int printDPI) {
		this.printDPI = printDPI;
	}

	public int getPrintPageCheckAttempts() {
		return printPageCheckAttempts;
	}

	public void setPrintPageCheckAttempts(int printPageCheckAttempts) {
		this.printPageCheckAttempts = printPageCheckAttempts;
	}

	public Boolean getEnableSecurityCheck() {
		return enableSecurityCheck;
	}

	public void setEnableSecurityCheck(Boolean enableSecurityCheck) {
		this.enableSecurityCheck = enableSecurityCheck;
	}

	public Boolean showWatchCounter() {
		return showWatchCounter;
	}

	public void setShowWatchCounter(Boolean showWatchCounter) {
		this.showWatchCounter = showWatchCounter;
	}

	public Boolean enableDemoMapsAPI() {
		return enableDemoMapsAPI;
	}

	public void setEnableDemoMapsAPI(Boolean enableDemoMapsAPI) {
		this.enableDemoMapsAPI = enableDemoMapsAPI;
	}

	public Integer getSmtpEmailSendGap() {
		return smtpEmailSendGap;
	}

	public void setSmtpEmailSendGap(Integer smtpEmailSendGap) {
		this.smtpEmailSendGap = smtpEmailSendGap;
	}

	public int getCacheGlobalTimeoutInMinutes() {
		return cacheGlobalTimeoutInMinutes;
	}

	public void setCacheGlobalTimeoutInMinutes(int cacheGlobalTimeout) {
		this.cacheGlobalTimeoutInMinutes = cacheGlobalTimeout;
	}

	public int getCacheSessionTimeoutInMinutes() {
		return cacheSessionTimeoutInMinutes;
	}

	public void setCacheSessionTimeoutInMinutes(int cacheSessionTimeoutInMinutes) {
		this.cacheSessionTimeoutInMinutes = cacheSessionTimeoutInMinutes;
	}

	public Boolean getEnablePopupOnLogin() {
		return enablePopupOnLogin;
	}

	public void setEnablePopupOnLogin(Boolean enablePopupOnLogin) {
		this.enablePopupOnLogin = enablePopupOnLogin;
	}

	public String getLogPulseAddress() {
		return logPulseAddress;
	}

	public void setLogPulseAddress(String logPulseAddress) {
		this.logPulseAddress = logPulseAddress;
	}

	/**
	 * Boxes the primitive field, so this getter never returns null.
	 */
	public Boolean getLogToFile() {
		return logToFile;
	}

	public void setLogToFile(Boolean logToFile) {
		this.logToFile = logToFile;
	}
	
	public String getViewsSourceDirPath() {
		return viewsSourceDirPath;
	}

	public void setViewsSourceDirPath(String viewsSourceDirPath) {
		this.viewsSourceDirPath = viewsSourceDirPath;
	}

	public String getPrinterPath() {
		return printerPath;
	}

	public void setPrinterPath(String printerPath) {
		this.printerPath = printerPath;
	}

	public String getPrinterBaseUrl() {
		return printerBaseUrl;
	}

	public void setPrinterBaseUrl(String printerBaseUrl) {
		this.printerBaseUrl = printerBaseUrl;
	}

	public Integer getPrinterPollerInterval() {
		return printerPollerInterval;
	}

	public void setPrinterPollerInterval(Integer printerPollerInterval) {
		this.printerPollerInterval = printerPollerInterval;
	}

	public Integer getPrinterScale() {
		return printerScale;
	}

	public void setPrinterScale(Integer printerScale) {
		this.printerScale = printerScale;
	}

	public Integer getPrinterStartingPort() {
		return printerStartingPort;
	}

	public void setPrinterStartingPort(Integer printerStartingPort) {
		this.printerStartingPort = printerStartingPort;
	}

	public Integer getPrinterMaxInstance() {
		return printerMaxInstance;
	}

	public void setPrinterMaxInstance(Integer printerMaxInstance) {
		this.printerMaxInstance = printerMaxInstance;
	}

	public Integer getPrinterPollerIntervalMaxRetry() {
		return printerPollerIntervalMaxRetry;
	}

	public void setPrinterPollerIntervalMaxRetry(Integer printerPollerIntervalMaxRetry) {
		this.printerPollerIntervalMaxRetry = printerPollerIntervalMaxRetry;
	}

	public List<String> getPrinterAdditionalParameters() {
		return printerAdditionalParameters;
	}

	public void setPrinterAdditionalParameters(List<String> printerAdditionalParameters) {
		this.printerAdditionalParameters = printerAdditionalParameters;
	}

	public Integer getPrinterPauseBeforePrint() {
		return printerPauseBeforePrint;
	}

	public void setPrinterPauseBeforePrint(Integer printerPauseBeforePrint) {
		this.printerPauseBeforePrint = printerPauseBeforePrint;
	}

	public Integer getPrinterMaxPageSizeInMB() {
		return printerMaxPageSizeInMB;
	}

	public void setPrinterMaxPageSizeInMB(Integer printerMaxPageSizeInMB) {
		this.printerMaxPageSizeInMB = printerMaxPageSizeInMB;
	}

	public String getPrinterOnPageNavigationWaitForKeyword() {
		return printerOnPageNavigationWaitForKeyword;
	}

	public void setPrinterOnPageNavigationWaitForKeyword(String printerOnPageNavigationWaitForKeyword) {
		this.printerOnPageNavigationWaitForKeyword = printerOnPageNavigationWaitForKeyword;
	}

	public String getPrinterVersion() {
		return printerVersion;
	}

	public void setPrinterVersion(String printerVersion) {
		this.printerVersion = printerVersion;
	}

	public Integer getPrinterPauseBeforeForceShutdown() {
		return printerPauseBeforeForceShutdown;
	}

	public void setPrinterPauseBeforeForceShutdown(Integer printerPauseBeforeForceShutdown) {
		this.printerPauseBeforeForceShutdown = printerPauseBeforeForceShutdown;
	}

	public Integer getTaskPrintPdfRetry() {
		return taskPrintPdfRetry;
	}

	public void setTaskPrintPdfRetry(Integer taskPrintPdfRetry) {
		this.taskPrintPdfRetry = taskPrintPdfRetry;
	}

	public Boolean getEnableClickJackingFilter() {
		return enableClickJackingFilter;
	}

	public void setEnableClickJackingFilter(Boolean enableClickJackingFilter) {
		this.enableClickJackingFilter = enableClickJackingFilter;
	}

	public Boolean showSystemDiagnostics() {
		return showSystemDiagnostics;
	}

	public void setShowSystemDiagnostics(Boolean showSystemDiagnostics) {
		this.showSystemDiagnostics = showSystemDiagnostics;
	}

	public Integer getPrinterBrowserHandleRetryWait() {
		return printerBrowserHandleRetryWait;
	}

	public void setPrinterBrowserHandleRetryWait(Integer printerBrowserHandleRetryWait) {
		this.printerBrowserHandleRetryWait = printerBrowserHandleRetryWait;
	}

	public Boolean getEnableOIDCErrorDisplay() {
		return enableOIDCErrorDisplay;
	}

	public void setEnableOIDCErrorDisplay(Boolean enableOIDCErrorDisplay) {
		this.enableOIDCErrorDisplay = enableOIDCErrorDisplay;
	}

	public String getSsoInactiveMessage() {
		return ssoInactiveMessage;
	}

	public void setSsoInactiveMessage(String ssoInactiveMessage) {
		this.ssoInactiveMessage = ssoInactiveMessage;
	}

	public Boolean getFullPageReloadOnLogin() {
		return fullPageReloadOnLogin;
	}

	public void setFullPageReloadOnLogin(Boolean fullPageReloadOnLogin) {
		this.fullPageReloadOnLogin = fullPageReloadOnLogin;
	}

	public String getPrinterOutputFolderAndTimestampPrefix() {
		return printerOutputFolderAndTimestampPrefix;
	}

	public void setPrinterOutputFolderAndTimestampPrefix(String printerOutputFolderAndTimestampPrefix) {
		this.printerOutputFolderAndTimestampPrefix = printerOutputFolderAndTimestampPrefix;
	}

	/**
	 * open fills this with an empty list when the file lacks it, so after loading it is not null.
	 */
	public List<String> getPrinterAllowedBasePaths() {
		return printerAllowedBasePaths;
	}
	
	public void setPrinterAllowedBasePaths(List<String> printerAllowedBasePaths) {
		this.printerAllowedBasePaths = printerAllowedBasePaths;
	}
	
	public Boolean getDisableMaskingForExport() {
		return disableMaskingForExport;
	}

	public void setDisableMaskingForExport(Boolean disableMaskingForExport) {
		this.disableMaskingForExport = disableMaskingForExport;
	}
	
	public Boolean getDisableOverridesForExport() {
		return disableOverridesForExport;
	}

	public void setDisableOverridesForExport(Boolean disableOverridesForExport) {
		this.disableOverridesForExport = disableOverridesForExport;
	}

	public Integer getPrinterInstanceCountLimit() {
		return printerInstanceCountLimit;
	}

	public void setPrinterInstanceCountLimit(Integer printerInstanceCountLimit) {
		this.printerInstanceCountLimit = printerInstanceCountLimit;
	}

	/**
	 * open defaults this to an empty list when the key is missing, so after loading the getter
	 * does not return null.
	 */
	public List<RestPathEntry> getAllowedRestPaths() {
		return allowedRestPaths;
	}

	public void setAllowedRestPaths(List<RestPathEntry> allowedRestPaths) {
		this.allowedRestPaths = allowedRestPaths;
	}	
}
