/*
 * Lets a user edit a module's macro script in a code editor and apply it. The module and the
 * starting text come from the execution arguments when the page is composed. On update, the module
 * tests the text, stores it and announces the change through a ModuleEvent flagged as a macro
 * change. A notice is then shown until the timer fires and clears it.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.event.Events;
import com.sl.util.Utils;

import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Timer;

public class MacroEditor extends GenericForwardComposer {
	private static final long serialVersionUID = 1L;
	private static final String UPDATING_MESSAGE = "Updating macros may require refreshing data sources and\nclearing the cache for some metrics or the whole module.";
	private Module m;
	private Codemirror editor;
	private Label messageL;
	private Timer messageTimer;
	/**
	 * The text last loaded or applied; an update that produces the same text does nothing.
	 */
	private String text;
	
	
	
	
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		m = (Module) Executions.getCurrent().getArg().get("module");
		text = (String) Executions.getCurrent().getArg().get("text");
		
		editor.setValue(text);
	}
	
	public void onClick$updateB(Event ev) throws Exception{
		// validateCode returns null when the module rejects the script, so nothing below runs and
		// the error box is the only visible result.
		String data = validateCode(editor.getValue());
		if(data != null && !Utils.equals(text, data)){
			text = data;
			m.setMacros(data);
			ModuleEvent me = new ModuleEvent(m);
			me.setMacrosUpdated(true);
			Events.throwEvent(me);
			
			messageL.setValue(UPDATING_MESSAGE);
			messageTimer.start();
		}
	}
	
	/**
	 * Check the script and show the message if there are problem
	 * @param data
	 * @throws InterruptedException 
	 */
	private String validateCode(String data) throws InterruptedException {
		try{
			m.testMacrosText(data); //throw exception
			return data;
		}
		catch (Exception e) {
			Messagebox.show(e.getMessage(), "Error in Macro", Messagebox.OK, Messagebox.ERROR);
		}
		return null;
	}

	public void onTimer$messageTimer(Event ev){
		messageL.setValue("");
	}
}
