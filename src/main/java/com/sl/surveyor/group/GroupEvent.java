package com.sl.surveyor.group;

import com.sl.surveyor.event.Event;

import org.zkoss.zul.Window;

/**
 * Describes a change to a group raised from a window. The flags are independent and all start
 * false. The sender sets the ones that apply.
 */
public class GroupEvent extends Event<Window> {

	private AnGroup group;

	private boolean isLock, isDelete, isCreate, isUpdate, isFiscalSettingChange;

	private String oldName;
	
	private boolean _import;

	public GroupEvent(AnGroup group, Window source) {
		super(source);
		this.group = group;
	}

	/**
	 * originalName is the group's name before an edit. With the two-argument constructor
	 * getOldName returns null.
	 */
	public GroupEvent(AnGroup group, Window source, String originalName) {
		this(group, source);
		this.oldName = originalName;
	}

	/**
	 * @return the isLock
	 */
	public boolean isLock() {
		return isLock;
	}

	/**
	 * @param isLock
	 *            the isLock to set
	 */
	public void setLock(boolean isLock) {
		this.isLock = isLock;
	}

	/**
	 * @return the isDelete
	 */
	public boolean isDelete() {
		return isDelete;
	}

	/**
	 * @param isDelete
	 *            the isDelete to set
	 */
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	/**
	 * @return the isCreate
	 */
	public boolean isCreate() {
		return isCreate;
	}

	/**
	 * @param isCreate
	 *            the isCreate to set
	 */
	public void setCreate(boolean isCreate) {
		this.isCreate = isCreate;
	}

	/**
	 * @return the isUpdate
	 */
	public boolean isUpdate() {
		return isUpdate;
	}

	/**
	 * @param isUpdate
	 *            the isUpdate to set
	 */
	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
	
	public boolean isFiscalSettingChange() {
		return isFiscalSettingChange;
	}

	/**
	 * @return the group
	 */
	public AnGroup getGroup() {
		return group;
	}

	/**
	 * Returns if this is for the group create window, a previous name for the
	 * group before the edit.
	 *
	 * @return the oldName
	 */
	public String getOldName() {
		return oldName;
	}

	/**
	 * @return the import
	 */
	public boolean isImport() {
		return _import;
	}

	/**
	 * @param _import the import to set
	 */
	public void setImport(boolean _import) {
		this._import = _import;
	}
}
