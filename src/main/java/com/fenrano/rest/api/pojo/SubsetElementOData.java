/*
 * Public-field record of one subset element, with a string-to-string attribute map.
 */
package com.fenrano.rest.api.pojo;

import java.util.Map;

public class SubsetElementOData {
	
	public String Name;
	public String Type;
	public int Level;
	public int Index;
	public Map<String,String> Attributes;
	
	

}
