package com.fenrano.scheduler.pojo;

import java.util.List;

/**
 * One page of a report task to print: the host it is served from, its url, where the output goes,
 * the page layout and the output type.
 */
public class GeneratePDFRequest {
	private String host;
	private List<Credential> credentials;
	private String url;
	private String outputPath;
	private PageOrientation orientation;
	private PageSize pageSize;
	private String outputType;

	/**
	 * All seven fields are set once here; there are no setters.
	 */
	public GeneratePDFRequest(String host, List<Credential> credentials, String url, String outputPath,
			PageOrientation orientation, PageSize pageSize, String outputType) {
		this.host = host;
		this.credentials = credentials;
		this.url = url;
		this.outputPath = outputPath;
		this.orientation = orientation;
		this.pageSize = pageSize;
		this.outputType = outputType;
	}

	public String getHost() {
		return host;
	}

	public String getUrl() {
		return url;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public PageOrientation getOrientation() {
		return orientation;
	}

	public PageSize getPageSize() {
		return pageSize;
	}

	public String getOutputType() {
		return outputType;
	}

	@Override
	public String toString() {
		// Leaves out credentials, so printing the request does not show them.
		return "GeneratePDFRequest [host=" + host + ", url=" + url + ", outputPath=" + outputPath + ", orientation="
				+ orientation + ", pageSize=" + pageSize + ", outputType=" + outputType + "]";
	}

}
