package com.fenrano.rest.api.pojo;

/**
 * The name of a sandbox to create on an instance.
 */
public class SandboxActionRequest extends BaseRequest {

	private String name;

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// instance comes from BaseRequest and is printed alongside the name.
		return "SandboxActionRequest [instance=" + instance + ", name=" + name + "]";
	}

}
