/*
 * Describes a write to one cube: the cube, the target elements given either as one string or as an
 * array, the value to write and an optional sandbox. getElementArray reduces the two element forms
 * to one array, preferring the explicit array, and caches it in elementsArray, which toString also
 * prints.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.CanvasSecurityUtils;

import java.util.Arrays;

public class DbsRequest extends BaseRequest{

	private String cube;
	private String elements;
	private String[] cubeElements;
	private String value;
	private String[] elementsArray;
	private String sandbox;
	
	public DbsRequest() {
		super();
	}

	public DbsRequest(String instance, String cube, String elements, String value) {
		super();
		this.instance = instance;
		this.cube = cube;
		this.elements = elements;
		this.value = value;
	}

	public String getCube() {
		return cube;
	}

	public void setCube(String cube) {
		this.cube = cube;
	}

	public String getElements() {
		return elements;
	}

	public void setElements(String elements) {
		this.elements = elements;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String[] getCubeElements() {
		return cubeElements;
	}

	public void setCubeElements(String[] cubeElements) {
		this.cubeElements = cubeElements;
	}
	

	/**
	 * A non-null cubeElements always overwrites the cache. Otherwise the first call parses the
	 * elements string through CanvasSecurityUtils.parseElements, and later calls return that
	 * cached array even if setElements runs afterwards. Until this method has run, toString shows
	 * elementsArray as null.
	 */
	public String[] getElementArray() {
		if(cubeElements != null){
			elementsArray = cubeElements;
		}
		if(elementsArray == null){
			elementsArray = CanvasSecurityUtils.parseElements(elements);
		}
		return elementsArray;
	}
	
	public String getSandbox() {
		return sandbox;
	}

	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	@Override
	public String toString() {
		return new StringBuilder("DbsRequest [cube=").append(cube).append(", elements=").append(elements)
				.append(", cubeElements=").append(Arrays.toString(cubeElements)).append(", value=").append(value)
				.append(", elementsArray=").append(Arrays.toString(elementsArray)).append(", sandbox=").append(sandbox)
				.append("]").toString();
	}



	
}
