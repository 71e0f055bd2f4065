/*
 * One burst definition that implements every burst holder interface, so the same object can be
 * handled as a CSV, remote CSV, MDX, subset or view source. The type field is a plain string and
 * is not checked against which other fields are set. Which of mdx, subset, csvData, cube and view,
 * or csvPath actually matter depends on how callers read type, and the fields that do not apply
 * stay null.
 */
package com.fenrano.scheduler.pojo;

import java.util.List;
import java.util.Map;

public class TaskReportBurstItem implements TaskReportBurstCSVHoldable, TaskReportBurstCSVRemoteHoldable,
		TaskReportBurstMDXHoldable, TaskReportBurstSubsetHoldable, TaskReportBurstViewHoldable {

	private String instance;

	private String type;

	private String dimension;

	private String placeholder;

	private String mdx;

	private String subset;

	private List<Map<String, String>> csvData;

	private String cube;

	private String view;

	private String csvPath;

	/**
	 * The separator starts as a comma and the overwrite flag as false. The separator field is read
	 * and written through the interface names getFieldSeparator and setFieldSeparator, not through
	 * a name that matches the field.
	 */
	private String csvFieldSeparator = ",";

	private boolean overwriteExistingFile = false;

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getDimension() {
		return dimension;
	}

	@Override
	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	@Override
	public String getPlaceholder() {
		return placeholder;
	}

	/**
	 * The parameter name differs from the field name here, and also in setMdx and setSubset, but
	 * each setter still stores into its matching field.
	 */
	@Override
	public void setPlaceholder(String placeholderName) {
		this.placeholder = placeholderName;
	}

	@Override
	public String getMdx() {
		return mdx;
	}

	@Override
	public void setMdx(String expression) {
		this.mdx = expression;
	}

	@Override
	public String getSubset() {
		return subset;
	}

	@Override
	public void setSubset(String subsetName) {
		this.subset = subsetName;
	}

	@Override
	public List<Map<String, String>> getCsvData() {
		return csvData;
	}

	@Override
	public void setCsvData(List<Map<String, String>> csvData) {
		this.csvData = csvData;
	}

	@Override
	public String getInstance() {
		return instance;
	}

	@Override
	public void setInstance(String instance) {
		this.instance = instance;
	}

	@Override
	public String getCube() {
		return cube;
	}

	@Override
	public void setCube(String cube) {
		this.cube = cube;
	}

	@Override
	public String getView() {
		return view;
	}

	@Override
	public void setView(String view) {
		this.view = view;
	}

	@Override
	public String getCsvPath() {
		return csvPath;
	}

	@Override
	public void setCsvPath(String csvPath) {
		this.csvPath = csvPath;
	}

	@Override
	public String getFieldSeparator() {
		return csvFieldSeparator;
	}

	@Override
	public void setFieldSeparator(String fieldSeparator) {
		this.csvFieldSeparator = fieldSeparator;
	}

	/**
	 * Returns the overwrite flag. The method shares the field's name rather than using an is or
	 * get form.
	 */
	@Override
	public boolean overwriteExistingFile() {
		return overwriteExistingFile;
	}

	@Override
	public void setOverwriteExistingFile(boolean overwriteExistingFile) {
		this.overwriteExistingFile = overwriteExistingFile;
	}

	/**
	 * Prints every field, with csvData placed last.
	 */
	@Override
	public String toString() {
		return "TaskReportBurstItem [instance=" + instance + ", type=" + type + ", dimension=" + dimension
				+ ", placeholder=" + placeholder + ", mdx=" + mdx + ", subset=" + subset + ", cube=" + cube + ", view="
				+ view + ", csvPath=" + csvPath + ", csvFieldSeparator=" + csvFieldSeparator
				+ ", overwriteExistingFile=" + overwriteExistingFile + ", csvData=" + csvData + "]";
	}

}
