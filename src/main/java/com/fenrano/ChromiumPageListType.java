/*
 * Captures the List of ChromiumPage type so Gson can deserialize JSON arrays into it.
 */
package com.fenrano;

import com.fenrano.rest.api.pojo.ChromiumPage;
import com.google.gson.reflect.TypeToken;

import java.util.List;

final class ChromiumPageListType extends TypeToken<List<ChromiumPage>> {
	ChromiumPageListType() {
	}
}
