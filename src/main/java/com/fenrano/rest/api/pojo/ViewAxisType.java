/*
 * Names the three view axes: titles, columns and rows.
 */
package com.fenrano.rest.api.pojo;

public enum ViewAxisType {

	Titles,
	Columns,
	Rows
	
}
