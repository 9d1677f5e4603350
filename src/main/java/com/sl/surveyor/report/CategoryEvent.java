/*
 * Event raised from a ZK Window that carries a ViewCategory, flags for creation, deletion,
 * renaming and status change, and the previous name used for renames. The flags are independent
 * booleans set after construction, so several can be true at once.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.event.Event;
import com.sl.surveyor.report.store.ViewCategory;

import org.zkoss.zul.Window;

/**
 * This class represent an event for relevant stuff with view categories
 * 
 *
 */
public class CategoryEvent extends Event<Window> {
	private boolean created;
	private boolean deleted;
	private boolean renamed;
	private boolean statusChange;
	private ViewCategory category;
	private String oldName;
	
	public CategoryEvent(ViewCategory category, Window source) {
		super (source);
		this.category = category;
	}

	public ViewCategory getCategory() {
		return category;
	}

	public boolean isCreate() {
		return created;
	}

	public void setCreate(boolean created) {
		this.created = created;
	}

	public boolean isDelete() {
		return deleted;
	}

	public void setDelete(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isRename() {
		return renamed;
	}

	public void setRename(boolean renamed) {
		this.renamed = renamed;
	}

	public boolean isStatusChange() {
		return statusChange;
	}

	public void setStatusChange(boolean activated) {
		this.statusChange = activated;
	}

	public void setCategory(ViewCategory category) {
		this.category = category;
	}

	public String getOldName() {
		return oldName;
	}

	public void setOldName(String oldName) {
		this.oldName = oldName;
	}

	@Override
	public String toString() {
		String ret = "CategoryEvent: ";
		// Checks rename first, then delete, then create, so only the first true flag is described:
		// with rename and delete both set the text reads "renamed from ...". A status change alone
		// leaves just the prefix, and oldName prints as "null" unless setOldName was called.
		if (this.isRename()) {
			ret += "renamed from " + oldName + " to " + category.getName();
		}
		else if (this.isDelete()) {
			ret += "deleted " + category.getName();
		}
		else if (this.isCreate()) {
			ret += "created " + category.getName();
		}
		
		
		return ret;
	}
	
}
