/*
 * Runs a dialog for editing code text passed in as the "text" argument. The text is loaded into a
 * CodeMirror editor, and on OK it is optionally checked with a CompilableConstraint before being
 * returned. A changed result goes back to the caller as the window's "text" attribute, and the
 * window is then detached. A failed check keeps the window open and shows the error label instead.
 */
package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.validation.CompilableConstraint;
import com.sl.util.Utils;

import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Button;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Label;

public class GroovyEditor extends SurveyorForwardComposer{
	private static final long serialVersionUID = 1L;
	
	private Codemirror editor;
	private Label errorL;
	
	private String text;
	private Boolean validate;
	
	private Constraint constraint;
	
	private Button validateB;
	
	@SuppressWarnings("unchecked")
	@Override
	public void doAfterCompose(Component comp) throws Exception{
		super.doAfterCompose(comp);
		
		constraint=new CompilableConstraint();
		
		text=(String)Executions.getCurrent().getArg().get("text");
		validate=(Boolean)Executions.getCurrent().getArg().get("validate");
		
		editor.setValue(text);
		
		if(!validate)
			validateB.setVisible(false);
	}
	
	public void onClick$validateB(Event ev) throws Exception{
		validateCode(editor.getValue());
	}
	
	public void onClick$okB(Event ev) throws Exception{
		String data=null;
		
		if(validate)
			data=validateCode(editor.getValue());
		else
			data=editor.getValue();
		
		if(data!=null){
			// The attribute is set only when the content differs from the original, so if it is
			// absent nothing changed.
			if(!Utils.equals(text,data))
				self.setAttribute("text",data);
			
			self.detach();
		}
	}
	
	/**
	 * Returns the input when the constraint accepts it, and null when the constraint throws
	 * WrongValueException; the error label is hidden or shown to match.
	 */
	private String validateCode(String data){
		String result=null;
		
		try {
			constraint.validate(self,data);
			errorL.setVisible(false);
			result=data;
		} catch (WrongValueException e) {
			errorL.setValue(e.getMessage());
			errorL.setVisible(true);
		}
		
		return result;
	}
}
