/*
 * Request data for an MDX call on top of BaseRequest: the MDX text, a REST path, an MDX id and an
 * array of MdxParam, each behind a plain getter and setter.
 */
package com.fenrano.rest.api.pojo;

public class MdxRequest extends BaseRequest {

	private String mdx;
	private String restPath;
	private String mdxId;
	private MdxParam[] mdxParams;

	public String getRestPath() {
		return restPath;
	}

	public void setRestPath(String restPath) {
		this.restPath = restPath;
	}

	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	public String getMdxId() {
		return mdxId;
	}

	public void setMdxId(String mdxId) {
		this.mdxId = mdxId;
	}

	/**
	 * Hands out the stored array itself, so changes to its elements show in this request.
	 */
	public MdxParam[] getMdxParams() {
		return mdxParams;
	}

	public void setMdxParams(MdxParam[] mdxParams) {
		this.mdxParams = mdxParams;
	}
}
