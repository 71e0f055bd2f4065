/*
 * Accessors shared by every task kind: name, type, instance, active flag and description, each
 * readable and writable.
 */
package com.fenrano.scheduler.pojo;

public interface TaskBaseExecutable {

	String getName();

	void setName(String name);

	String getType();

	void setType(String type);

	String getInstance();

	void setInstance(String instance);

	boolean isActive();

	void setActive(boolean active);

	String getDescription();

	void setDescription(String description);
}
