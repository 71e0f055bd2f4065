package com.fenrano.rest.api.pojo;

/**
 * One comment as it is stored in the value of an annotation cube cell; timeCreated reads
 * yyyyMMddHHmmss.
 */
public class CellAnnotationOData {
	private String id;
	private String creator;
	/**
	 * Kept as text; it is not parsed here.
	 */
	private String timeCreated;
	private CubeAnnotation properties;

	public String getId() {
		return id;
	}

	public String getCreator() {
		return creator;
	}

	public String getTimeCreated() {
		return timeCreated;
	}

	public CubeAnnotation getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "CellAnnotationOData [id=" + id + ", creator=" + creator + ", timeCreated=" + timeCreated
				+ ", properties=" + properties + "]";
	}

}
