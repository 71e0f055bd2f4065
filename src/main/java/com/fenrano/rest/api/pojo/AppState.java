/*
 * Builds and caches the map of named UI states, merging up to three JSON files resolved under the
 * servlet context: a user file, an optional sample file and a system file. open returns the copy
 * held in a ServletContext attribute while the cache window from AppSetting lasts; otherwise it
 * reloads the files and replaces that copy. Files are merged with put in the order user, sample,
 * system, so a system entry replaces a sample or user entry of the same name. openUserStates reads
 * the user file alone, and either saveUserStates overwrites it.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.rest.Helper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AppState {

	
	
	/**
	 * Attribute name under which open stores the merged instance, so all requests to the web app
	 * share one copy.
	 */
	private static String CACHEKEY = "CACHE-APPSTATE";

	
	
	private static final String FILEPATH_USER_STATES ="/menu/states.json";
	private static final String FILEPATH_SAMPLE_STATES = "/WEB-INF/system/sample.states.json";
	private static final String FILEPATH_SYSTEM_STATES = "/WEB-INF/system/system.states.json";
	
	
	private static final Logger logger = LogManager.getLogger(AppState.class.getSimpleName());

	
	public static AppState open(ServletContext ctx) {
		
		File userStatesFile = new File(ctx.getRealPath(FILEPATH_USER_STATES));
		File sampleStatesFile = new File(ctx.getRealPath(FILEPATH_SAMPLE_STATES));
		File systemStatesFile = new File(ctx.getRealPath(FILEPATH_SYSTEM_STATES));
		
		
		
		// Within the window (lastCheck plus the configured minutes) the cached copy is returned
		// without touching disk. For example, with 5 minutes and lastCheck at minute 0, a call at
		// minute 3 reuses it, and a call at minute 6 goes on to the file checks.
		if (ctx.getAttribute(CACHEKEY) != null) {
			
			Date cacheTime = null;
			
			AppState cashedAppState = (AppState) ctx.getAttribute(CACHEKEY);
			
			cacheTime = DateUtils.addMinutes(cashedAppState.lastCheck, AppSetting.open(ctx).getCacheTimeLapseInMinutes());
			
			if (cacheTime.before(new Date())) {
				
				// After the window, the copy is kept only if all three files exist and their
				// modification times equal the values held in the cached instance. Keeping it
				// moves lastCheck to now, which starts a new window; otherwise control falls
				// through to a full reload.
				if (userStatesFile.exists() && cashedAppState.userLastModified == userStatesFile.lastModified() &&
					sampleStatesFile.exists() && cashedAppState.sampleLastModified == sampleStatesFile.lastModified() &&
					systemStatesFile.exists() && cashedAppState.systemLastModified == systemStatesFile.lastModified()) {
					
					cashedAppState.lastCheck = new Date();
					
					return cashedAppState;
					
				}
				
			} else {
				
				return cashedAppState;				
				
			}		
									
		}		

		
		// A fresh load starts from an empty map, so the order of the loads below decides which
		// entry wins for a shared key.
		AppSetting appSetting = AppSetting.open(ctx);
		
		
		AppState appStates = new AppState();
		
		
		
		//load user states file
		loadUserStatesFile(appStates, userStatesFile);
		
		
		//load sample states file
		if (appSetting.isShowSamplesMenu()) {
			
			// Sample states are merged only when the samples menu is on, and they are flagged as
			// system entries.
			loadStatesFile(appStates, sampleStatesFile);
			
		}

		
		//load system states file
		loadStatesFile(appStates, systemStatesFile);

		
		
		//demo
		if (appSetting.isDemo()) {
		
			
			// In demo mode the home state's template is pointed at the sample home page; this
			// expects one of the files to have supplied a "home" key.
			if (appStates.getStates() != null) {

				
				AppStateProperty appStaticState = appStates.getStates().get("home");
				
				appStaticState.setTemplateUrl("html/samples/sample-home.html");
				
				appStates.getStates().put("home", appStaticState);
				
			}
			
		}
				
		
		
		// Replaces any earlier cached instance, including one that failed the modification check.
		ctx.setAttribute(CACHEKEY, appStates);
		
		return appStates;
		
	}
	
	
	/**
	 * Bypasses the cache and holds user entries only; a missing user file is created empty as a
	 * side effect.
	 */
	public static AppState openUserStates(ServletContext ctx) {
		
		File userFile = new File(ctx.getRealPath(FILEPATH_USER_STATES));
		
		AppState appStates = new AppState();
		
		loadUserStatesFile(appStates, userFile);
		
		return appStates;
		
	}
	
	
	/**
	 * Overwrites the user file with pretty-printed JSON. The cached copy is untouched, so open
	 * keeps serving it until its window runs out.
	 */
	public static void saveUserStates(ServletContext ctx, Map<String, AppStateProperty> userStates) throws IOException {
		
		File userFile = new File(ctx.getRealPath(FILEPATH_USER_STATES));	
		
		Gson gson = new GsonBuilder().setPrettyPrinting().create();  
		
		FileUtils.writeStringToFile(userFile, gson.toJson(userStates), StandardCharsets.UTF_8);
		
	}

	
	/**
	 * Writes this instance's whole map. On an instance from open that includes sample and system
	 * entries; on one from openUserStates it holds user entries only.
	 */
	public void saveUserStates(ServletContext ctx) throws IOException {
		
		File userFile = new File(ctx.getRealPath(FILEPATH_USER_STATES));	
		
		Gson gson = new GsonBuilder().setPrettyPrinting().create();  
		
		FileUtils.writeStringToFile(userFile, gson.toJson(states), StandardCharsets.UTF_8);
		
	}
	
	
	/**
	 * Merges user entries without setting isSystem. If the file is missing or cannot be read, an
	 * empty JSON object is written in its place so that later reads find a file.
	 */
	private static void loadUserStatesFile(AppState appStates, File serverFile) {
		
		boolean isEmpty = false;
		
		if (serverFile.exists()) {

			try {
			
				String statesFileContent = FileUtils.readFileToString(serverFile, StandardCharsets.UTF_8);
		
				Gson gson = Helper.buildGson();		
				
				Map<String, AppStateProperty> newStates = gson.fromJson(statesFileContent, new UserStatesMapToken().getType());
				
				for (Map.Entry<String, AppStateProperty> entry: newStates.entrySet()) {
					
					appStates.getStates().put(entry.getKey(), entry.getValue());
					
				}
				
			} catch (IOException e) {
				logger.error("Unable to load user states file", e);
				isEmpty = true;
			}
			
		} else {
			
			isEmpty = true;
			
		}

		if (isEmpty) {
		
			Map<String, AppStateProperty> newStates = new LinkedHashMap<String, AppStateProperty>();
	
			try {
				
				FileUtils.writeStringToFile(serverFile, Helper.buildPrettyGson().toJson(newStates), StandardCharsets.UTF_8);
				
			} catch (IOException e) {
				logger.error("Unable to write user states file", e);
			}
				
		}
				
	}

	
	
	/**
	 * Marks each entry as system before putting it. A missing file is skipped and a read failure
	 * is only logged, leaving earlier entries in place.
	 */
	private static void loadStatesFile(AppState appStates, File serverFile) {
		
		if (serverFile.exists()) {
			
			try {
			
				String statesFileContent = FileUtils.readFileToString(serverFile, StandardCharsets.UTF_8);
		
				Gson gson = Helper.buildGson();		
				
				Map<String, AppStateProperty> newStates = gson.fromJson(statesFileContent, new StatesMapToken().getType());
				
				for (Map.Entry<String, AppStateProperty> entry: newStates.entrySet()) {
					
					entry.getValue().setIsSystem(true);
					
					appStates.getStates().put(entry.getKey(), entry.getValue());
					
				}
				
			} catch (IOException e) {
				logger.error("Unable to load states file", e);
			}
			
		}		
		
	}
	
	
	
	
	
	/**
	 * LinkedHashMap keeps keys in first-insertion order; a key put again by a later file keeps its
	 * original position but takes the new value.
	 */
	private Map<String, AppStateProperty> states;
	
	private transient Date lastCheck;
	private transient long userLastModified;
	private transient long sampleLastModified;
	private transient long systemLastModified;
	
	/**
	 * Instances come only from the factory methods above; lastCheck starts at creation, so a
	 * freshly cached instance is reused for one full window.
	 */
	private AppState() {
		
		this.states = new LinkedHashMap<String, AppStateProperty>();
		
		this.lastCheck = new Date();
		
	}

	
	public Map<String, AppStateProperty> getStates() {
		return states;
	}

	public void setStates(Map<String, AppStateProperty> states) {
		this.states = states;
	}


	@Override
	public String toString() {
		return "AppState [states=" + states + "]";
	}
	

}
