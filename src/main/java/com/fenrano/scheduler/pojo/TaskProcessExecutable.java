/*
 * Task that also carries an ordered list of process parameters.
 */
package com.fenrano.scheduler.pojo;

import java.util.List;

public interface TaskProcessExecutable extends TaskBaseExecutable {

	List<TaskProcessParameter> getParameters();

	void setParameters(List<TaskProcessParameter> parameters);

}
