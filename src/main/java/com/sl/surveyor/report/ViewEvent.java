/*
 * Describes a change made to a saved view, as an event whose source is the ZK Window that raised
 * it. It has one boolean flag per kind of change, plus the data that kind needs. The two
 * three-argument constructors set the rename or move flag together with the old name or old
 * category. Other kinds are flagged afterwards through the setters, and setImported both flags an
 * import and stores the imported string pairs. Flags are independent of each other, so several can
 * be set on one event.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.event.Event;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.util.Pair;

import java.util.Collection;

import org.zkoss.zul.Window;

public class ViewEvent extends Event<Window> {
	private ViewInfo view;
	private boolean isRename;
	private boolean isLock;
	private boolean isDelete;
	private boolean isCreate;
	private boolean isUpdate;
	private boolean isStatusChange;
	private boolean isMove;
	private boolean isImport;
	private boolean isCopy;
	
	private String oldName;
	private ViewCategory oldCategory;
	
	/**
	 * Set only through setImported and stays null otherwise.
	 */
	private Collection<Pair<String, String>> importedViews;
	
	@Override
	public String toString() {
		String ret = "ViewEvent: ";
		// Flags are tested in a fixed order and only the first one set is reported, so an event
		// flagged both rename and update prints as a rename. An import adds no text, and with no
		// flag set the result is just the prefix.
		if(isRename) ret += "renamed from "+oldName+" to "+view.getName();
		else if(isUpdate) ret += "updated "+view.getName();
		else if(isDelete) ret += "deleted "+view.getName();
		else if(isCreate) ret += "created "+view.getName();
		else if(isLock) ret += "lock "+view.getName();
		else if(isStatusChange()) ret += "statusChange "+view.getName()+"="+view.isEnabled();
		else if(isMove) ret += "moved "+view.getName();
		else if(isCopy) ret += "copied "+view.getName();
		return ret;
	}
	
	public ViewEvent(ViewInfo view, Window source) {
		super(source);
		this.view = view;
	}
	
	/**
	 * Both three-argument constructors take the same first two arguments, so a bare null third
	 * argument is ambiguous and needs a cast to pick this one or the ViewCategory one.
	 */
	public ViewEvent(ViewInfo view, Window w, String originalName) {
		this(view, w);
		this.oldName = originalName;
		this.setRename(true);
	}
	
	public ViewEvent(ViewInfo view, Window w, ViewCategory oldCat) {
		this(view, w);
		this.oldCategory = oldCat;
		this.setMove(true);
	}

	public boolean isRename() {
		return isRename;
	}

	public void setRename(boolean isRename) {
		this.isRename = isRename;
	}

	public boolean isLock() {
		return isLock;
	}

	public void setLock(boolean isLock) {
		this.isLock = isLock;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isCreate() {
		return isCreate;
	}

	public void setCreate(boolean isCreate) {
		this.isCreate = isCreate;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	public boolean isStatusChange() {
		return isStatusChange;
	}

	public void setStatusChange(boolean isStatusChange) {
		this.isStatusChange = isStatusChange;
	}

	public ViewInfo getView() {
		return view;
	}

	public String getOldName() {
		return oldName;
	}

	public void setOldName(String oldName) {
		this.oldName = oldName;
	}

	public boolean isMove() {
		return isMove;
	}

	public void setMove(boolean isMove) {
		this.isMove = isMove;
	}

	public boolean isCopy() {
		return isCopy;
	}

	public void setCopy(boolean isCopy) {
		this.isCopy = isCopy;
	}

	public ViewCategory getOldCategory() {
		return oldCategory;
	}
	
	public boolean isImport() {
		return isImport;
	}
	
	/**
	 * Unlike the other setters this takes no boolean: every call sets isImport to true, and
	 * nothing in this class clears it again.
	 */
	public void setImported(Collection<Pair<String, String>> importedViews) {
		this.isImport = true;
		this.importedViews = importedViews;
	}

	public Collection<Pair<String, String>> getImportedViews() {
		return importedViews;
	}
}
