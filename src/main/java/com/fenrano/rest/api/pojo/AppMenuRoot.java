/*
 * Builds the application menu tree from up to three JSON files in the web application and caches
 * the result in the ServletContext. open returns the cached root while the cache window from the
 * settings is open. After that it reuses the root only if all three files still exist with
 * unchanged modification times; otherwise it rebuilds from the root menu settings, the user file
 * and, when enabled, the sample and system files. openUserMenus and saveUserMenus read and write
 * the user file alone, and loadMenuFile creates an empty array file whenever a file it is asked to
 * read is missing.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.rest.Helper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AppMenuRoot extends AppMenuItem {

  private static String CACHEKEY = "CACHE-APPMENU";

  private static final String FILEPATH_USER_MENU = "/menu/menu.json";
  private static final String FILEPATH_SAMPLE_MENU = "/WEB-INF/system/sample.menu.json";
  private static final String FILEPATH_SYSTEM_MENU = "/WEB-INF/system/system.menu.json";

  private static final Logger logger = LogManager.getLogger("AppState");

  /**
   * Transient, so Gson leaves this cache bookkeeping out of any JSON it writes.
   */
  private transient Date lastCheck = new Date();
  private transient long userLastModified;
  private transient long sampleLastModified;
  private transient long systemLastModified;

  public static AppMenuRoot open(ServletContext ctx) {

    // Opening items
    File fileUserPath = new File(ctx.getRealPath(FILEPATH_USER_MENU));
    File fileSamplePath = new File(ctx.getRealPath(FILEPATH_SAMPLE_MENU));
    File fileSystemPath = new File(ctx.getRealPath(FILEPATH_SYSTEM_MENU));

    if (ctx.getAttribute(CACHEKEY) != null) {

      AppMenuRoot menu = (AppMenuRoot) ctx.getAttribute(CACHEKEY);

      // Check if cache is expired
      AppSetting setting = AppSetting.open(ctx);
      // Example: with a 5 minute lapse and lastCheck at minute 0, calls before minute 5 return the
      // cached menu without touching the disk; later calls compare the file timestamps.
      Date validDate = DateUtils.addMinutes(menu.lastCheck, setting.getCacheTimeLapseInMinutes());

      if (validDate.before(new Date())) {
        // Check if files have changed

        if (fileUserPath.exists() && menu.userLastModified == fileUserPath.lastModified() && fileSamplePath.exists()
            && menu.sampleLastModified == fileSamplePath.lastModified() && fileSystemPath.exists()
            && menu.systemLastModified == fileSystemPath.lastModified()) {

          // All three files must exist with matching timestamps, so a missing sample or system
          // file forces a rebuild once the window has passed; refreshing lastCheck here opens a
          // new window.
          menu.lastCheck = new Date();
          return menu;
        }

      } else {
        return menu;
      }
    }

    AppSetting setting = AppSetting.open(ctx);
    // The root's label, icon, expanded state and data come from the settings, so settings changes
    // show up on the next rebuild.
    AppMenuRoot root = new AppMenuRoot(setting.getRootMenu().getLabel());
    root.setIcon_class(setting.getRootMenu().getIcon_class());
    root.setExpanded(setting.getRootMenu().isExpanded());
    root.setData(setting.getRootMenu().getData());

    // load user menu
    loadMenuFile(root, fileUserPath);

    // The user file is loaded first, so its items come before sample and system items among the
    // root's children.
    if (setting.isShowSamplesMenu()) {
      loadMenuFile(root, fileSamplePath);
    }

    if (setting.isShowSystemMenu()) {
      loadMenuFile(root, fileSystemPath);
    }

    // Remember file versions so the cache can be revalidated
    root.userLastModified = fileUserPath.lastModified();
    // Timestamps are taken after loading because loadMenuFile may have just created a missing
    // file; File.lastModified returns 0 for a file that still does not exist.
    root.sampleLastModified = fileSamplePath.lastModified();
    root.systemLastModified = fileSystemPath.lastModified();

    // Replaces any previously cached root.
    ctx.setAttribute(CACHEKEY, root);
    return root;
  }

  public static List<AppMenuItem> openUserMenus(ServletContext ctx) {
    // We load menus in a temp instance
    AppMenuItem temp = new AppMenuItem("temp");
    loadMenuFile(temp, new File(ctx.getRealPath(FILEPATH_USER_MENU)));
    return temp.getChildren();
  }

  @SneakyThrows
  public static void saveUserMenus(ServletContext ctx, List<AppMenuItem> menus) {
    // Write it pretty
    Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    // Overwrites the whole user file with the pretty-printed list; the cached root is not touched,
    // so open only sees the change through the new timestamp after its window passes.
    FileUtils.writeStringToFile(new File(ctx.getRealPath(FILEPATH_USER_MENU)),
        GSON.toJson(menus),
        StandardCharsets.UTF_8);
  }

  private AppMenuRoot(String label) {
    super(label);
  }

  private static void loadMenuFile(AppMenuItem rootMenu, File file) {

    // A missing file is created holding an empty JSON array, which later reads parse as no items.
    if (file.exists()) {
      try {

        String jsonString = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        AppMenuItem[] load;
        // A null parse result or an empty array adds nothing; otherwise items are appended in file
        // order.
        if ((load = Helper.buildGson().fromJson(jsonString, AppMenuItem[].class)) != null && load.length > 0) {
          for (AppMenuItem item : load) {
            rootMenu.getChildren().add(item);
          }
        }

        // Returning here keeps an existing file that failed to read from being overwritten by the
        // empty default below.
        return;

      } catch (IOException e) {
        logger.error("Unable to load menu file", e);
        return;
      }
    }

    // We write the menu file
    try {
      // Write it pretty
      FileUtils.writeStringToFile(file, Helper.buildPrettyGson().toJson(new AppMenuItem[] {}), StandardCharsets.UTF_8);
    } catch (IOException e) {
      logger.error("Unable to write user menu file", e);
    }

  }

}
