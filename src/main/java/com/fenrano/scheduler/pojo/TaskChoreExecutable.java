/*
 * Task that also carries the Chore it refers to, readable and replaceable.
 */
package com.fenrano.scheduler.pojo;

import com.fenrano.rest.api.pojo.Chore;

public interface TaskChoreExecutable extends TaskBaseExecutable {

	Chore getChore();

	void setChore(Chore chore);

}
