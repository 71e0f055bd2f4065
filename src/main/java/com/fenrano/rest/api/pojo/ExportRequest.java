package com.fenrano.rest.api.pojo;

/**
 * An HTML table to export, the output (excel, pdf or csv), the CSV field separator and qualifier,
 * and the locale (a BCP 47 tag) its numbers are written in.
 */
public class ExportRequest {

	private String output;
	private String html;
	private String fieldSeparator;
	private String fieldQualifier;
	private String locale;

	public String getOutput() {
		return output;
	}

	public String getHtml() {
		return html;
	}

	public String getFieldSeparator() {
		return fieldSeparator;
	}

	public String getFieldQualifier() {
		return fieldQualifier;
	}

	public String getLocale() {
		return locale;
	}

	@Override
	public String toString() {
		// The html body is left out so exported tables do not flood the logs.
		return "ExportRequest [output=" + output + ", fieldSeparator=" + fieldSeparator + ", fieldQualifier="
				+ fieldQualifier + ", locale=" + locale + "]";
	}

}
