/*
 * A mutable holder that ties a metric path to an optional display name and description, either of
 * which may stay null.
 */
package com.sl.surveyor.data.source;

/**
 * A display name and description that override those of the metric at a path (see MetricOverridesFile).
 * A null value means "not overridden".
 */
public class MetricOverride {
	private String path;
	private String displayName;
	private String description;

	/**
	 * Only the path is set, so displayName and description start as null, meaning neither is
	 * overridden until a setter fills it in.
	 */
	public MetricOverride(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Changing the path points the same override at a different metric.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
