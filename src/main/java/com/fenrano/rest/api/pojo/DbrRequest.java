/*
 * Describes a request for one cube cell: the cube, its elements given either as an explicit array
 * or as a string that CanvasSecurityUtils parses, and sandbox, value-only and trace options.
 * getElementArray settles the element list, and getHierarchies builds a hierarchy string from that
 * list. Both getters cache their results, so later changes through setElements are not seen by
 * either of them.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.CanvasSecurityUtils;
import com.fenrano.rest.api.MdxQueries;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class DbrRequest extends BaseRequest {
	private String cube;
	private String elements;
	/**
	 * Optional explicit element list; when it is set it takes the place of the parsed elements
	 * string.
	 */
	private String cubeElements[] = null;
	
	/**
	 * Starts as true, and only setValid changes it.
	 */
	private boolean isValid = true;

	private String[] elementsArray = null;
	
	private boolean isValueOnly = false;

	private String elementHierarchies;
	
	private String sandbox;
	
	private Integer traceCalculationLevel;
	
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

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	/**
	 * A non-null cubeElements array wins and is read again on every call. Otherwise the elements
	 * string is parsed once and that result is reused, even if setElements changes the string
	 * later.
	 */
	public String[] getElementArray() {
		if (cubeElements != null) {
			this.elementsArray = cubeElements;
		}

		if (this.elementsArray == null) {
			this.elementsArray = CanvasSecurityUtils.parseElements(elements);
		}

		return this.elementsArray;
	}
	
	public String[] getCubeElements() {
		return cubeElements;
	}

	public void setCubeElements(String[] cubeElements) {
		this.cubeElements = cubeElements;
	}
	
	public boolean isValueOnly() {
		return isValueOnly;
	}

	public void setValueOnly(boolean isValueOnly) {
		this.isValueOnly = isValueOnly;
	}

	public String getHierarchies() {
		
		// Built only on the first call; later changes to elements or cubeElements do not refresh
		// the cached string.
		if (elementHierarchies==null) {
			
			String[] elementArray = this.getElementArray();
			
			String hierarchies = "";
			
			// Each element adds entries to the string. An element containing the doubleAmpersand
			// separator adds one '|'-prefixed entry per part. An element containing doubleColon
			// adds a comma and the trimmed text before the first of its characters, since
			// StringUtils.split treats the separator as a set of characters. Any other element
			// adds ",Default". Example: a plain element followed by one whose prefix is H gives
			// ",Default,H". An empty array gives "".
			for(String element : elementArray) {
				
				if (StringUtils.contains(element, MdxQueries.doubleAmpersand)) {
					
					String[] splittedElement = StringUtils.splitByWholeSeparator(element, MdxQueries.doubleAmpersand);
					
					for(String split: splittedElement) {
						String[] trimmedSplit = StringUtils.split(split, MdxQueries.doubleColon);
						hierarchies = hierarchies + "|" + StringUtils.trimToEmpty(trimmedSplit[0]);
					}
					
				} else if (StringUtils.contains(element, MdxQueries.doubleColon)) {
					String[] splittedElement = StringUtils.split(element, MdxQueries.doubleColon);
					hierarchies = hierarchies + "," + StringUtils.trimToEmpty(splittedElement[0]);
					
				} else {
					hierarchies = hierarchies + ",Default"; 
				
				}
			}
			
			this.elementHierarchies = hierarchies;
		}
		
		return this.elementHierarchies;
	}

	public String getSandbox() {
		return sandbox;
	}

	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	public Integer getTraceCalculationLevel() {
		return traceCalculationLevel;
	}

	public void setTraceCalculationLevel(Integer trace) {
		traceCalculationLevel = trace;
	}

	@Override
	public String toString() {
		return "DbrRequest [cube=" + cube + ", elements=" + elements
				+ ", cubeElements=" + Arrays.toString(cubeElements)
				+ ", isValid=" + isValid + ", elementsArray="
				+ Arrays.toString(elementsArray) + ", isValueOnly="
				+ isValueOnly + ", elementHierarchies=" + elementHierarchies
				+ ", sandbox=" + sandbox + ", traceCalculationLevel="
				+ traceCalculationLevel + "]";
	}

}
