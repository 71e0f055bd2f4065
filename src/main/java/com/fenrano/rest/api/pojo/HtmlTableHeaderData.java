package com.fenrano.rest.api.pojo;

/**
 * One cell of a generated table header: its text and the number of leaf columns it spans.
 */
public class HtmlTableHeaderData {

	private String text;
	/**
	 * Zero until set; the no-argument constructor leaves both fields at their defaults, null and
	 * 0.
	 */
	private int rowspan;

	public HtmlTableHeaderData() {
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getRowspan() {
		return rowspan;
	}

	public void setRowspan(int rowspan) {
		this.rowspan = rowspan;
	}

	@Override
	public String toString() {
		return "HtmlTableHeaderData [text=" + text + ", rowspan=" + rowspan + "]";
	}

}
