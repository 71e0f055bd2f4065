/*
 * Settings for printing a page to a file through Chromium: session, domain, page size, scale,
 * orientation, protocol, output path and output type.
 */
package com.fenrano.rest.api.pojo;

import com.fenrano.PrintException;

public class ChromiumPrintConfiguration {
	public String SessionID;
	public String Domain;
	public String PageSize;
	public Double PageScale;
	public String PageOrientation;
	public String Protocol;
	public String OutputPath;
	public String OutputType;
	
	/**
	 * Accepts a percentage from 50 to 200 inclusive and stores it as a factor, so 150 becomes 1.5;
	 * any value outside that range, such as 20 or 250, falls back to 0.5.
	 */
	public void setScale(int scale) {
		if ((scale >= 50) && (scale <= 200)) {
			PageScale = (double) scale / 100;
		} else {
			PageScale = 0.5;
		}
	}

	/**
	 * Fills in defaults for any unset size, orientation, scale and output type, and only then
	 * checks OutputPath, so the defaults are applied even when it throws.
	 */
	public void validate() throws PrintException {
		if (PageSize == null) PageSize = "A4";
		if (PageOrientation == null) PageOrientation = "Landscape";
		if (PageScale == null) PageScale = 0.5;
		if (OutputType == null) OutputType = "pdf";
		if (OutputPath == null) throw new PrintException("No valid PDF location found! Set this parameter to proceed.");
	}
	
	@Override
	public String toString() {
		return "ChromiumPrintConfiguration [SessionID=" + SessionID + ", Domain=" + Domain + ", PageSize=" + PageSize
				+ ", PageScale=" + PageScale + ", PageOrientation=" + PageOrientation + ", Protocol=" + Protocol
				+ ", OutputPath=" + OutputPath + "]";
	}
}
