/*
 * Captures List<DbrRequest> so Gson can deserialize a generic JSON array.
 */
package com.fenrano.rest.api;

import com.fenrano.rest.api.pojo.DbrRequest;
import com.google.gson.reflect.TypeToken;

import java.util.List;

final class DbrRequestListType extends TypeToken<List<DbrRequest>> {

}
