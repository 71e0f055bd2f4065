package com.fenrano.rest.api.pojo;

/**
 * A drill-through of a cell: its name, the OData type the server gave and that type without the
 * API prefix.
 */
public class CellDrillDefinition {
	private String name;
	private String rawType;
	private String type;

	public CellDrillDefinition() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRawType() {
		return rawType;
	}

	/**
	 * Set apart from type, so the two can disagree unless the caller keeps them in step.
	 */
	public void setRawType(String rawType) {
		this.rawType = rawType;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "CellDrillDefinition [name=" + name + ", rawType=" + rawType + ", type=" + type + "]";
	}

}
