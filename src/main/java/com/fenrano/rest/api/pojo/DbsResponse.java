/*
 * Collects per-cube update results, one DbsCubeUpdateStatusResponse per entry.
 */
package com.fenrano.rest.api.pojo;

import java.util.ArrayList;
import java.util.List;

public class DbsResponse {
	
	private List<DbsCubeUpdateStatusResponse> cubeUpdateStatus;
	
	/**
	 * Starts with an empty mutable list so callers can add results through getCubeUpdateStatus()
	 * without a null check; the other constructor keeps whatever list is passed, including null.
	 */
	public DbsResponse() {
		super();
		this.cubeUpdateStatus = new ArrayList<DbsCubeUpdateStatusResponse>();
	}

	public DbsResponse(List<DbsCubeUpdateStatusResponse> cubeUpdateStatus) {
		super();
		this.cubeUpdateStatus = cubeUpdateStatus;
	}

	public List<DbsCubeUpdateStatusResponse> getCubeUpdateStatus() {
		return cubeUpdateStatus;
	}

	public void setCubeUpdateStatus(List<DbsCubeUpdateStatusResponse> cubeUpdateStatus) {
		this.cubeUpdateStatus = cubeUpdateStatus;
	}

	@Override
	public String toString() {
		return new StringBuilder("DbsResponse [cubeUpdateStatus=").append(cubeUpdateStatus).append("]").toString();
	}

	

}
