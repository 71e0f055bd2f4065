/*
 * Holds one cell of a result set: its ordinal, status, raw value, format string and formatted
 * text, picklist data, state flags and optional drillthrough scripts. It is a plain holder read
 * and written through getters and setters.
 */
package com.fenrano.rest.api.pojo;

import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.List;

public class Cell {
	/**
	 * Capitalised field names are the JSON keys under Gson's default naming; isReadOnly follows a
	 * different spelling and so maps to a different key.
	 */
	private int Ordinal;
	private String Status;
	/**
	 * JsonElement lets the value be a number, string, null or structure without fixing a Java
	 * type.
	 */
	private JsonElement Value;
	private String FormatString;
	private String FormattedValue;
	private boolean HasPicklist;
	/**
	 * Null until set; HasPicklist is a separate flag and is not derived from this array.
	 */
	private String[] PicklistValues;

	/**
	 * Boxed, so it can be null when the value is absent, unlike the boolean flags, which default
	 * to false.
	 */
	private Integer Updateable;
	private boolean Consolidated;
	private boolean RuleDerived;
	private boolean Annotated;
	private boolean isReadOnly;
	private boolean HasDrillthrough = false;
	/**
	 * Null until set, independent of the HasDrillthrough flag.
	 */
	private List<CellDrillthroughOData> DrillthroughScripts;

	public int getOrdinal() {
		return Ordinal;
	}

	public void setOrdinal(int ordinal) {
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

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public boolean isConsolidated() {
		return Consolidated;
	}

	public void setConsolidated(boolean consolidated) {
		Consolidated = consolidated;
	}

	public boolean isRuleDerived() {
		return RuleDerived;
	}

	public void setRuleDerived(boolean ruleDerived) {
		RuleDerived = ruleDerived;
	}

	public Integer getUpdateable() {
		return Updateable;
	}

	public void setUpdateable(Integer updateable) {
		Updateable = updateable;
	}

	public boolean isAnnotated() {
		return Annotated;
	}

	public void setAnnotated(boolean annotated) {
		Annotated = annotated;
	}

	public boolean isHasDrillthrough() {
		return HasDrillthrough;
	}

	public void setHasDrillthrough(boolean hasDrillthrough) {
		HasDrillthrough = hasDrillthrough;
	}

	public List<CellDrillthroughOData> getDrillthroughScripts() {
		return DrillthroughScripts;
	}

	public void setDrillthroughScripts(List<CellDrillthroughOData> drillthroughScripts) {
		DrillthroughScripts = drillthroughScripts;
	}

	public boolean isHasPicklist() {
		return HasPicklist;
	}

	public void setHasPicklist(boolean hasPicklist) {
		HasPicklist = hasPicklist;
	}

	/**
	 * Arrays.toString prints the picklist contents, and each drillthrough entry prints through its
	 * own toString.
	 */
	@Override
	public String toString() {
		return "Cell [Ordinal=" + Ordinal + ", Status=" + Status + ", Value=" + Value + ", FormatString=" + FormatString + ", FormattedValue=" + FormattedValue + ", HasPicklist=" + HasPicklist + ", PicklistValues=" + Arrays.toString(PicklistValues) + ", Updateable=" + Updateable + ", Consolidated=" + Consolidated + ", RuleDerived=" + RuleDerived + ", Annotated=" + Annotated + ", isReadOnly=" + isReadOnly + ", HasDrillthrough=" + HasDrillthrough + ", DrillthroughScripts=" + DrillthroughScripts + "]";
	}

}
