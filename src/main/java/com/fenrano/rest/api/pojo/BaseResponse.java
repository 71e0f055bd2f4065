package com.fenrano.rest.api.pojo;

/**
 * Fields shared by the per-request replies: the id of the request answered, its status, the error
 * message on failure and the id of the server's cellset.
 */
public class BaseResponse {

	protected String id;
	/**
	 * Stays 0 until setStatusCode runs, so 0 means no status has been set.
	 */
	private int statusCode;
	private String errorMessage;
	private String odataId;

	public BaseResponse() {
	}

	public String getId() {
		return id;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setOdataId(String odataId) {
		this.odataId = odataId;
	}

	@Override
	public String toString() {
		return "BaseResponse [id=" + id + ", statusCode=" + statusCode + ", errorMessage=" + errorMessage
				+ ", odataId=" + odataId + "]";
	}

}
