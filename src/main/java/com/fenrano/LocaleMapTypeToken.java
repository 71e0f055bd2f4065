/*
 * Carries the generic type Map<String, String> for Gson deserialization.
 */
package com.fenrano;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class LocaleMapTypeToken extends TypeToken<Map<String, String>> { }
