/*
 * Captures List<EmailItem> so Gson can deserialize a generic JSON array.
 */
package com.fenrano.rest.api;

import com.fenrano.scheduler.pojo.EmailItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

final class EmailItemListType extends TypeToken<List<EmailItem>> {

}
