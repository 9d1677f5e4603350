/*
 * Event about a module that carries independent flags for what happened: created, deleted,
 * updated, info changed, metrics changed or macros changed. Several flags may be set at once, and
 * listeners read the ones they need.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.event.Event;

public class ModuleEvent extends Event<Module> {
	private boolean isDelete;
	private boolean isCreate;
	private boolean isUpdate;
	private boolean isMetricsUpdate;
	private boolean isMacrosUpdated;
	private boolean isInfoUpdated;

	public ModuleEvent(Module module) {
		super(module);
	}

	public boolean isInfoUpdated() {
		return isInfoUpdated;
	}

	public void setInfoUpdated(boolean isInfoUpdated) {
		this.isInfoUpdated = isInfoUpdated;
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
	
	
	public boolean isMacrosUpdated() {
		return isMacrosUpdated;
	}

	public boolean isMetricsUpdate() {
		return isMetricsUpdate;
	}

	public void setMetricsUpdate(boolean isMetricsUpdate) {
		this.isMetricsUpdate = isMetricsUpdate;
	}

	public void setMacrosUpdated(boolean macrosUpdated) {
		this.isMacrosUpdated = macrosUpdated;
	}

	@Override
	public String toString() {
		Module module = getSource();
		String ret = "ModuleEvent: ";
		// Only one flag is described, chosen in the order update, info, delete, create, macros.
		// The metrics flag is never shown, and with no flag set the text ends after 'ModuleEvent:
		// '.
		if(isUpdate)
			ret += "updated "+module.getName();
		else if (isInfoUpdated) {
			ret += "info-updated "+module.getName();
		} else if(isDelete)
			ret += "deleted "+module.getName();
		else if(isCreate)
			ret += "created "+module.getName();
		else if(isMacrosUpdated())
			ret += "macro-updated "+module.getName();
		
		return ret;
	}
}
