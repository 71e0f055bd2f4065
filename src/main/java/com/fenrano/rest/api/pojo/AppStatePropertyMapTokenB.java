package com.fenrano.rest.api.pojo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Same captured map type as AppStatePropertyMapTokenA, kept as a separate class.
 */
final class AppStatePropertyMapTokenB extends TypeToken<Map<String, AppStateProperty>> {

}
