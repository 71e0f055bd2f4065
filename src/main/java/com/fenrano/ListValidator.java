/*
 * Checks that a list of strings is non-empty and that every element contains only letters, digits
 * and spaces.
 */
package com.fenrano;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class ListValidator {
	private final static Logger log = LogManager.getLogger("ArrayUtils");
	
	public static boolean isAlphanumericList(List<String> strList) {
		boolean result  = false;
		
		if (strList != null && !strList.isEmpty()) {
			result = true;
			Iterator<String> iter = strList.iterator();
			while (iter.hasNext()) {
				String s = iter.next();
				// Stops at the first failing element; a null element fails, while an empty string
				// passes.
				if(!StringUtils.isAlphanumericSpace(s)) {
					result = false;
					break;
				}
			}
		} else {
			log.debug("List passed is empty! ");
		}
		return result;
	}
}
