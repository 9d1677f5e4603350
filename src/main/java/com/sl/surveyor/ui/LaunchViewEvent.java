/*
 * Carries a view to launch together with a copy of the evaluation context and a flag saying
 * whether it should run right away.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewInfo;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.zul.Window;

public class LaunchViewEvent extends ViewEvent {
	private Map<String, ?> context;
	private final boolean run;
	
	public LaunchViewEvent(ViewInfo view, Window source, Map<String, ?> evalContext, boolean run) {
		super(view, source);
		this.run = run;
		// Later changes to the caller's map do not reach the event; a null map throws here.
		this.context = new HashMap<String, Object>(evalContext);
	}

	public Map<String, ?> getContext() {
		return context;
	}
	
	public boolean isRun() {
		return run;
	}
}
