/*
 * Settings for one report rendered as an attachment: instance, name, source URL, orientation, page
 * size and output type. getFormattedUrl expands a relative URL into a full one under a given base.
 */
package com.fenrano.scheduler.pojo;

import org.apache.commons.lang3.StringUtils;

public class TaskReportAttachment {

	private String instance;

	private String name;

	private String url;

	private PageOrientation orientation;

	private PageSize pageSize;

	/**
	 * The output type is pdf unless it is set otherwise.
	 */
	private String outputType = "pdf";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PageOrientation getOrientation() {
		return orientation;
	}

	public void setOrientation(PageOrientation orientation) {
		this.orientation = orientation;
	}

	public PageSize getPageSize() {
		return pageSize;
	}

	public void setPageSize(PageSize pageSize) {
		this.pageSize = pageSize;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public String getFormattedUrl(String baseUrl) {
		if (url != null && !StringUtils.startsWithIgnoreCase(url, "http")) {
			if (StringUtils.startsWithIgnoreCase(url, "#")) {
				return baseUrl + "/" + url;
			} else if (StringUtils.startsWithIgnoreCase(url, "/")) {
				return baseUrl + "/#" + url;
			}
		}

		return url;
	}

	@Override
	public String toString() {
		return "TaskReportAttachment [instance=" + instance + ", name=" + name + ", url=" + url + ", orientation="
				+ orientation + ", pageSize=" + pageSize + ", outputType=" + outputType + "]";
	}
}
