/*
 * Task that also carries one Gson JSON primitive: a string, number or boolean.
 */
package com.fenrano.scheduler.pojo;

import com.google.gson.JsonPrimitive;

public interface TaskActionExecutable extends TaskBaseExecutable {

	JsonPrimitive getValue();

	void setValue(JsonPrimitive value);

}
