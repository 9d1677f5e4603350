/*
 * Velocity string-resource repository that stores templates by name in a concurrent map and stamps
 * each new resource with the repository's current encoding, UTF-8 unless changed with setEncoding.
 * getStringResource creates and registers an entry on a miss, so it does not return null.
 */
package com.sl.surveyor.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.velocity.runtime.resource.util.StringResource;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

/**
 * String resource repository backed by a concurrent map, with a getter and setter
 * for the encoding, which defaults to UTF-8.
 * 
 */
public class SurveyorStringResourceRepository implements StringResourceRepository {

	/**
	 * Protected, so subclasses share and can change the same map.
	 */
	protected ConcurrentMap<String,StringResource> resources =
		new ConcurrentHashMap<String,StringResource>();

	private String encoding;

	/**
	 * Instantiates repository with default parameters.
	 */
	public SurveyorStringResourceRepository() {
		encoding = "UTF-8";
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public StringResource getStringResource(String name) {
		StringResource resource = resources.get(name);

		if (resource == null) {
			StringResource newResource = new StringResource(name, getEncoding());
			// putIfAbsent returns the entry that another thread may have stored first, so every
			// caller ends up holding the same instance for a name.
			resource = resources.putIfAbsent(name, newResource);
			if (resource == null) {
				resource = newResource;
			}
		}

		return resource;
	}

	@Override
	public void putStringResource(String name, String body) {
		// The encoding in effect at put time is captured, so a later setEncoding does not change
		// resources already stored.
		resources.put(name, new StringResource(body, getEncoding()));
	}

	@Override
	public void putStringResource(String name, String body, String encoding) {
		resources.put(name, new StringResource(body, encoding));
	}

	@Override
	public void removeStringResource(String name) {
		resources.remove(name);
	}

	public void clear() {
		resources.clear();
	}

}
