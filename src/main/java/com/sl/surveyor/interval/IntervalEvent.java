/*
 * Carries one interval, fiscal-setting or holiday change to event listeners through the Event base
 * class, with the ZK component as its source. The sender builds it with the interval and, if it
 * has one, the previous name, then sets the flags that apply; listeners read the flags to learn
 * what changed.
 */
package com.sl.surveyor.interval;

import com.sl.surveyor.event.Event;

import org.zkoss.zk.ui.Component;

/**
 * A change to the intervals, the fiscal settings or the holidays, raised from a window. The
 * interval is null for fiscal and holiday changes. The flags start false; the sender sets the
 * ones that apply.
 */
public class IntervalEvent extends Event<Component> {

	private IntervalDefinition interval;

	/**
	 * Each flag is independent and nothing here keeps them exclusive, so several may be true at
	 * once and a listener should test every flag it handles.
	 */
	private boolean isCreate, isDelete, isUpdate, isFiscalSettingChange, isHolidayChange;

	/**
	 * Null unless the three-argument constructor was used.
	 */
	private String oldName;

	public IntervalEvent(IntervalDefinition interval, Component source) {
		super(source);
		this.interval = interval;
	}

	public IntervalEvent(IntervalDefinition interval, Component source, String oldName) {
		this(interval, source);
		this.oldName = oldName;
	}

	public IntervalDefinition getInterval() {
		return interval;
	}

	public String getOldName() {
		return oldName;
	}

	public boolean isCreate() {
		return isCreate;
	}

	public void setCreate(boolean isCreate) {
		this.isCreate = isCreate;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	public boolean isFiscalSettingChange() {
		return isFiscalSettingChange;
	}

	public void setFiscalSettingChange(boolean isFiscalSettingChange) {
		this.isFiscalSettingChange = isFiscalSettingChange;
	}

	public boolean isHolidayChange() {
		return isHolidayChange;
	}

	public void setHolidayChange(boolean isHolidayChange) {
		this.isHolidayChange = isHolidayChange;
	}
}
