/*
 * Cell drill request naming a cube and its elements, either as one string to be parsed or as a
 * ready array.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.CanvasSecurityUtils;

import java.util.Arrays;

public class CellDrillRequest extends BaseRequest {

	private String cube;
	private String elements;

	private String[] cubeElements = null;
	private String[] elementsArray = null;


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

	/**
	 * Prefers cubeElements when set and otherwise parses the elements string through
	 * CanvasSecurityUtils. The result is kept, so a later setElements has no effect once the array
	 * is built, unless cubeElements is set afterwards.
	 */
	public String[] getElementArray() {
		if (cubeElements != null) {
			elementsArray = cubeElements;
		}
		if (elementsArray == null) {
			elementsArray = CanvasSecurityUtils.parseElements(elements);
		}
		return elementsArray;
	}

	public String[] getCubeElements() {
		return cubeElements;
	}

	public void setCubeElements(String[] cubeElements) {
		this.cubeElements = cubeElements;
	}

	/**
	 * elementsArray prints as null until getElementArray has been called.
	 */
	@Override
	public String toString() {
		return "CellDrillRequest [cube=" + cube + ", elements=" + elements + ", cubeElements=" + Arrays.toString(cubeElements) + ", elementsArray=" + Arrays.toString(elementsArray) + "]";
	}

}
