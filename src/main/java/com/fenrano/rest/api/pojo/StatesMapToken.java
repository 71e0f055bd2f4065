package com.fenrano.rest.api.pojo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Same captured map type as UserStatesMapToken, for the states file.
 */
final class StatesMapToken extends TypeToken<Map<String, AppStateProperty>> {

}
