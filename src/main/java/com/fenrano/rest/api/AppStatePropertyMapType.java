/*
 * Keeps Map<String, AppStateProperty> at runtime so Gson can deserialize JSON objects into it.
 */
package com.fenrano.rest.api;

import com.fenrano.rest.api.pojo.AppStateProperty;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class AppStatePropertyMapType extends TypeToken<Map<String, AppStateProperty>> {
}
