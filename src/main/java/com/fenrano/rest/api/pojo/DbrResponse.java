/*
 * Carries one cell's lookup result, tagged with the guid passed to the constructor and stored in
 * the inherited id field. It holds the raw Value as a JSON element, its format string and
 * formatted text, the status and ordinal, and flags for read-only, consolidated, annotated,
 * picklist, drillthrough, sandbox difference and rule trace. Most flags are nullable Booleans that
 * stay null until set, so a caller unboxing one to boolean must check for null first.
 * isBaseValueDifferentInSandbox starts as false, and isRuleTraceAvailable is a primitive false.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonElement;

import java.util.Arrays;

public class DbrResponse extends BaseResponse {
	/**
	 * Null means the flag was never set, which is different from false.
	 */
	private Boolean isReadOnly;
	private Boolean isConsolidated;
	private Boolean isAnnotated;
	private Boolean isBaseValueDifferentInSandbox = false;
	private boolean isRuleTraceAvailable = false;
	
	private Integer Ordinal = null;
	private String Status;
	/**
	 * A JsonElement lets Value hold a number, a string or JSON null without a fixed Java type.
	 */
	private JsonElement Value;
	private String FormatString;
	private String FormattedValue;
	/**
	 * getPicklistValues returns this array itself, so changes made by a caller show up in this
	 * response.
	 */
	private String[] PicklistValues;
	private Boolean HasPicklist;
	private Boolean HasDrillthrough;
	
	/**
	 * No no-argument constructor is declared, so code that builds this class must supply an id.
	 */
	public DbrResponse(String guid) {
		this.id = guid;
	}
	
	public Boolean isReadOnly() {
		return isReadOnly;
	}
	public void setReadOnly(Boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
	public Boolean isConsolidated() {
		return isConsolidated;
	}
	public void setConsolidated(Boolean isConsolidated) {
		this.isConsolidated = isConsolidated;
	}
	public Integer getOrdinal() {
		return Ordinal;
	}
	public void setOrdinal(Integer ordinal) {
		Ordinal = ordinal;
	}
	public String getStatus() {
		return Status;
	}
	public void setStatus(String status) {
		Status = status;
	}
	public JsonElement getValue() {
		return Value;
	}
	public void setValue(JsonElement value) {
		Value = value;
	}
	public String getFormatString() {
		return FormatString;
	}
	public void setFormatString(String formatString) {
		FormatString = formatString;
	}
	public String getFormattedValue() {
		return FormattedValue;
	}
	public void setFormattedValue(String formattedValue) {
		FormattedValue = formattedValue;
	}
	public String[] getPicklistValues() {
		return PicklistValues;
	}
	public void setPicklistValues(String[] picklistValues) {
		PicklistValues = picklistValues;
	}
	public Boolean isAnnotated() {
		return isAnnotated;
	}
	public void setAnnotated(Boolean isAnnotated) {
		this.isAnnotated = isAnnotated;
	}
	
	/**
	 * These isX accessors return Boolean rather than boolean, and JavaBeans introspection only
	 * recognises the is prefix for primitive boolean, so bean tools may not see them as
	 * properties.
	 */
	public Boolean isHasDrillthrough() {
		return HasDrillthrough;
	}
	
	public void setHasDrillthrough(Boolean hasDrillthrough) {
		HasDrillthrough = hasDrillthrough;
	}
	
	public Boolean getHasPicklist() {
		return HasPicklist;
	}
	public void setHasPicklist(Boolean hasPicklist) {
		HasPicklist = hasPicklist;
	}
	public Boolean getIsBaseValueDifferentInSandbox() {
		return isBaseValueDifferentInSandbox;
	}
	public void setIsBaseValueDifferentInSandbox(
			Boolean isBaseValueDifferentInSandbox) {
		this.isBaseValueDifferentInSandbox = isBaseValueDifferentInSandbox;
	}
	
	public boolean isRuleTraceAvailable() {
		return isRuleTraceAvailable;
	}
	public void setRuleTraceAvailable(boolean isRuleTraceAvailable) {
		this.isRuleTraceAvailable = isRuleTraceAvailable;
	}
	@Override
	public String toString() {
		// PicklistValues goes through Arrays.toString, so the output lists the entries instead of
		// the array's identity hash.
		return "DbrResponse [isReadOnly=" + isReadOnly + ", isConsolidated="
				+ isConsolidated + ", isAnnotated=" + isAnnotated
				+ ", isBaseValueDifferentInSandbox="
				+ isBaseValueDifferentInSandbox + ", isRuleTraceAvailable="
				+ isRuleTraceAvailable + ", Ordinal=" + Ordinal + ", Status="
				+ Status + ", Value=" + Value + ", FormatString="
				+ FormatString + ", FormattedValue=" + FormattedValue
				+ ", PicklistValues=" + Arrays.toString(PicklistValues)
				+ ", HasPicklist=" + HasPicklist + ", HasDrillthrough="
				+ HasDrillthrough + "]";
	}
}
