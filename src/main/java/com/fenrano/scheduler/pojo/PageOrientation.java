/*
 * Page orientation choices, landscape or portrait, for a report attachment.
 */
package com.fenrano.scheduler.pojo;

public enum PageOrientation {

	LANDSCAPE, PORTRAIT
}
