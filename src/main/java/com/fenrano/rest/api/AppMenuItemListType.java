/*
 * Keeps the full List<AppMenuItem> type at runtime for Gson deserialization.
 */
package com.fenrano.rest.api;

import com.fenrano.rest.api.pojo.AppMenuItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

final class AppMenuItemListType extends TypeToken<List<AppMenuItem>> {
}
