package com.fenrano.rest.api.pojo;

/**
 * Fields shared by the request bodies: the caller's id for the request and the instance it is for.
 */
public class BaseRequest {

	/**
	 * Protected so subclasses can read them directly in their own toString.
	 */
	protected String id;
	protected String instance;

	public BaseRequest() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	@Override
	public String toString() {
		return "BaseRequest [id=" + id + ", instance=" + instance + "]";
	}

}
