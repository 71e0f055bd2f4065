/*
 * Public-field record of a subset: its name, alias and element array.
 */
package com.fenrano.rest.api.pojo;

public class SubsetOData {
		
		public String Name;
		public String Alias;
		public SubsetElementOData Elements[];
}
