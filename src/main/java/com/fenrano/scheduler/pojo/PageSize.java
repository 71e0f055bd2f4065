/*
 * Paper sizes a report attachment can request for its output.
 */
package com.fenrano.scheduler.pojo;

public enum PageSize {

	LETTER, LEGAL, TABLOID, A3, A4, A5

}
