package com.fenrano.scheduler.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one user-defined URL and, when it is parameterized, the placeholders, their values and the
 * URLs produced from them.
 */
public class TaskUrl {

	public TaskUrl(String url) {
		this.urlBase = url;
	}

	/**
	 * The original value the user defined in Canvas.
	 */
	private String urlBase;

	/**
	 * Indicate if it needs to be parameterized.
	 */
	private boolean isParameterized = false;

	/**
	 * The final result of each URL that needs to be called.
	 */
	private List<String> processedUrls;

	/**
	 * A list of the placeholders found in {@link #urlBase}.
	 */
	private List<String> placeholders;

	/**
	 * The values for the placeholders.
	 */
	private List<String> placeholderValues;

	public String getUrlBase() {
		return urlBase;
	}

	public void setUrlBase(String urlBase) {
		this.urlBase = urlBase;
	}

	public boolean isParameterized() {
		return isParameterized;
	}

	public void setParameterized(boolean isParameterized) {
		this.isParameterized = isParameterized;
	}

	/**
	 * Created lazily, so callers may add to the returned list directly and never receive null.
	 */
	public List<String> getProcessedUrls() {
		if (this.processedUrls == null) {
			this.processedUrls = new ArrayList<>();
		}

		return processedUrls;
	}

	/**
	 * Created lazily like the processed URLs; the values list has no such default and can be null
	 * until it is set.
	 */
	public List<String> getPlaceholders() {
		if (this.placeholders == null) {
			this.placeholders = new ArrayList<String>();
		}

		return placeholders;
	}

	/**
	 * May return null when no values have been set.
	 */
	public List<String> getPlaceholderValues() {
		return placeholderValues;
	}

	public void setPlaceholderValues(List<String> placeholderValues) {
		this.placeholderValues = placeholderValues;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("TaskUrl [urlBase=").append(urlBase).append(", isParameterized=").append(isParameterized)
				.append(", processedUrls=").append(processedUrls).append(", placeholders=").append(placeholders)
				.append(", placeholderValues=").append(placeholderValues).append("]");
		return builder.toString();
	}

}
