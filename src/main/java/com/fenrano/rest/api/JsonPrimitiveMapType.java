/*
 * Gson type token for deserializing a map of string keys to JSON primitive values.
 */
package com.fenrano.rest.api;

import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class JsonPrimitiveMapType extends TypeToken<Map<String, JsonPrimitive>> {
}
