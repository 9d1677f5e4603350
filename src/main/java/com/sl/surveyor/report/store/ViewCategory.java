/*
 * Models a named category node that can be switched on or off and holds a set of views plus an
 * optional list of child categories, forming a tree. Adding or removing a view through this class
 * also sets or clears the view's back-reference to its category. The child list is created lazily,
 * under the object's lock, as a copy-on-write list. Views start in a HashSet unless setViews
 * replaces that collection. size walks the whole subtree.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewCategory implements Comparable<ViewCategory>, Named  {
	public static final String UNSAVED = "[unsaved]";
	
	private Integer id;
	ViewCategory parent;
	String name;
	Collection<ViewCategory> categories;
	Collection<ViewInfo> views;
	boolean enabled;
	
	public ViewCategory(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
		views = new HashSet<ViewInfo>();
	}

	public ViewCategory(Integer id, String name, boolean enabled) {
		this.id = id;
		this.name = name;
		this.enabled = enabled;
		views = new HashSet<ViewInfo>();
	}

	public Integer getId() {
		return id;
	}

	public ViewCategory getParent() {
		return parent;
	}

	void setParent(ViewCategory parent) {
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public Collection<ViewInfo> getViews() {
		return Collections.unmodifiableCollection(views);
	}

	public Collection<ViewCategory> getCategories() {
		initCategories();
		return Collections.unmodifiableCollection(categories);
	}
	
	/**
	 * The lock stops two first callers from each creating a list and one of them losing the
	 * children it added.
	 */
	private synchronized void initCategories() {
		if (categories == null)
			categories = new CopyOnWriteArrayList<ViewCategory>();					
	}	
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Gives true only if this category is enabled and at least one of its own views is enabled;
	 * child categories are not checked.
	 */
	public boolean hasEnabledViews() {
		if (isEnabled()) {
			for (ViewInfo v : getViews()) {
				if (v.isEnabled()) return true;
			}
		}
		return false;
	}

	public ViewInfo getView(String name) {
		for (ViewInfo vi : views) {
			if (vi.getName().equals(name))
				return vi;
		}
		return null;
	}

	/**
	 * Unlike add, this leaves the view's category unset, so its log string reads UNSAVED followed
	 * by a slash and the name.
	 */
	public ViewInfo createUnsavedView(String name) {
		ViewInfo ret = new ViewInfo(name);		
		views.add(ret);
		return ret;
	}

	/** renames a view within this category
	 * 
	 * @param oldName name of the old view 
	 * 
	 * @param newName new name of the old view
	 * 
	 * @return the renamed VI
	 * 
	 */
	public synchronized ViewInfo renameView(String oldName, String newName) {
		// setName saves the previous name as originalName, but the next call discards it, so
		// getOriginalName then returns the new name; gives null if no view has oldName.
		ViewInfo ret = getView(oldName);
		if (ret != null) {
			ret.setName(newName);
			ret.clearOriginalName();
		}
		return ret;
	}
	
	public int compareTo(ViewCategory o) {
		// Any category sorts after null; otherwise the order is by name.
		if (o == null) return 1;
		return name.compareTo(o.getName());
	}
	
	/**
	 * @return the total # of views in this category
	 */
	public int size() {
		// Counts views only, recursively; two own views plus children holding 3 and 1 gives 6.
		int size = 0;
		if (views != null) size += views.size();
		if (categories != null)
			for (ViewCategory category : categories) 
				size += category.size();
		return size;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void add(ViewInfo vi) {
		views.add(vi);
		vi.setCategory(this);
	}
	
	void add(ViewCategory cat) {
		initCategories();
		categories.add(cat);
	}

	/**
	 * Clears the view's category even if the view was not in this set.
	 */
	public void remove(ViewInfo vi) {
		views.remove(vi);
		vi.setCategory(null);
	}
	
	public void remove(String viewName) {
		Iterator<ViewInfo> iter = views.iterator();
		while (iter.hasNext()) {
			ViewInfo vi = iter.next();
			// Only the first view with that name is removed.
			if (vi.getName().equals(viewName)) {
				iter.remove();
				vi.setCategory(null);
				break;
			}
		}
	}
	
	
	void setViews(Collection<ViewInfo> views) {
		this.views = views;
	}
	
	/**
	 * Returns the backing collection itself, so changes made through it skip the category
	 * back-reference that add and remove maintain.
	 */
	public Collection<ViewInfo> getLiveViews() { return views; }
}
