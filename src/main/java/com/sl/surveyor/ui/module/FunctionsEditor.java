/*
 * Edits a module's function script in a code editor and applies it on update. The module and
 * starting text come from the creation arguments. text then tracks the last applied script, so an
 * update that validates but matches it does nothing. A successful update stores the script on the
 * module, raises a ModuleEvent flagged as an update, and shows a notice that messageTimer later
 * clears.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.WebApiDatasource;
import com.sl.surveyor.event.Events;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Timer;

public class FunctionsEditor extends GenericForwardComposer
{
	private static final long serialVersionUID = 1L;
	
	private static final String UPDATING_MESSAGE = 
			"Updating functions may require refreshing data sources and" + "\n" +
			"clearing the cache for some metrics or the whole module.";
	
	private Module module;

	private Codemirror editor;
	private Label messageL;
	private Timer messageTimer;
	
	/**
	 * The text of the script the last time it was successfully applied
	 */
	private String text;


	
	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);

		module = (Module) Executions.getCurrent().getArg().get("module");
		text = (String) Executions.getCurrent().getArg().get("text");
		
		editor.setValue(text);
	}
	
	public void onClick$updateB(Event ev) throws Exception
	{
		String data = validateCode(editor.getValue());
		
		// Null means validation failed and the error has already been shown to the user.
		if (data != null && !Utils.equals(text, data))
		{
			text = data;
			
			module.setFunctions(data);
			ModuleEvent me = new ModuleEvent(module);
			me.setUpdate(true);
			Events.throwEvent(me);
			
			messageL.setValue(UPDATING_MESSAGE);
			messageTimer.start();
		}
	}

	/**
	 * Returns the script when WebApiDatasource.validateScript accepts it. Otherwise shows the
	 * collected messages, one per line, in an error dialog and returns null.
	 */
	private String validateCode(String script) throws InterruptedException
	{
		String moduleName = module.getName();
		List<String> messages = new ArrayList<String>();
		
		if (WebApiDatasource.validateScript(moduleName, script, messages))
		{
			return script;
		}
		else
		{
			StringBuilder sb = new StringBuilder();	
			for (String message : messages)
			{
				sb.append(message + System.lineSeparator());
			}
			
            Messagebox.show(sb.toString(), "Error in Function", 
            		Messagebox.OK,
            		Messagebox.ERROR);
            
            return null;
		}
	}
	
	/**
	 * Blanks the notice when messageTimer fires after an update.
	 */
	public void onTimer$messageTimer(Event ev)
	{
		messageL.setValue("");		
	}
}
