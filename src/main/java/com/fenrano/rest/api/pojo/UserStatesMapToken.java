/*
 * Gson type token that keeps the full Map<String, AppStateProperty> type at runtime.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class UserStatesMapToken extends TypeToken<Map<String, AppStateProperty>> {

}
