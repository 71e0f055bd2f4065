/*
 * Models a comment attached to a cube: its id, text, creator and last-update details, plus
 * location, type, value and object name. Timestamps given to the three-argument constructor and to
 * setLastUpdated are expected as 14-character yyyyMMddHHmmss strings. They are stored reformatted
 * as yyyy-MM-dd'T'HH:mm:ss'Z' text, or as null when they cannot be read. setCreated and every
 * other setter store their argument unchanged.
 */
package com.fenrano.rest.api.pojo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CubeAnnotation {
	private String ID;

	private String Text;

	private String Creator;
	private String Created;

	private String LastUpdatedBy;
	private String LastUpdated;

	private String commentLocation;

	private String commentType;
	private String commentValue;
	private String objectName;

	public CubeAnnotation() {
	}

	/**
	 * createdOn goes through getFormattedDateString, so Created ends up null unless createdOn is a
	 * parsable 14-character stamp.
	 */
	public CubeAnnotation(String id, String createdBy, String createdOn) {
		this.ID = id;
		this.Creator = createdBy;
		this.Created = getFormattedDateString(createdOn);
	}

	public String getFormattedDateString(String dateString) {
		// Only input of exactly 14 characters is parsed; null or any other length returns null at
		// once. SimpleDateFormat is lenient by default, so out-of-range digits such as month 13
		// roll over instead of failing.
		if ((dateString != null) && (dateString.length() == 14)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			Date date = null;
			// If parsing fails, date stays null and null is returned.
			try {
				date = sdf.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Reuses the same formatter with a new pattern, so parsing and formatting share the
			// default time zone. The clock fields therefore pass through unchanged, and the
			// trailing Z is literal text, not a conversion to UTC.
			sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
			return date == null ? null : sdf.format(date);
		} else {
			return null;
		}
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		this.ID = iD;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		this.Text = text;
	}

	public String getCreator() {
		return Creator;
	}

	public void setCreator(String creator) {
		this.Creator = creator;
	}

	public String getCreated() {
		return Created;
	}

	public void setCreated(String created) {
		this.Created = created;
	}

	public String getLastUpdatedBy() {
		return LastUpdatedBy;
	}

	public void setLastUpdatedBy(String lastUpdatedBy) {
		this.LastUpdatedBy = lastUpdatedBy;
	}

	public String getLastUpdated() {
		return LastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		// Unlike setCreated, this setter reformats its input, so it expects the 14-character form;
		// an already formatted string is longer and is stored as null.
		this.LastUpdated = getFormattedDateString(lastUpdated);
	}

	public String getCommentLocation() {
		return commentLocation;
	}

	public void setCommentLocation(String commentLocation) {
		this.commentLocation = commentLocation;
	}

	public String getCommentType() {
		return commentType;
	}

	public void setCommentType(String commentType) {
		this.commentType = commentType;
	}

	public String getCommentValue() {
		return commentValue;
	}

	public void setCommentValue(String commentValue) {
		this.commentValue = commentValue;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	@Override
	public String toString() {
		return "CubeAnnotation [ID=" + ID + ", Text=" + Text + ", Creator="
				+ Creator + ", Created=" + Created + ", LastUpdatedBy="
				+ LastUpdatedBy + ", LastUpdated=" + LastUpdated
				+ ", commentLocation=" + commentLocation + ", commentType="
				+ commentType + ", commentValue=" + commentValue
				+ ", objectName=" + objectName + "]";
	}
}
