/*
 * Combines a condition textbox and an Edit button into one component whose edits are reported as
 * onChange on the component itself. The constructor only configures the textbox; init must be
 * called afterwards to attach the children and wire the events. Edit opens condition_editor.zul as
 * a modal with the current text, module and type, then reads the window's "condition" attribute
 * and applies it when it differs.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.HashMap;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/** This is the composite UI component that consists of a Textbox that shows the condition
 *  and an Edit button for changing the condition. When the user presses the Edit button
 *  the JSConditionComposer is invoked so that the user can modify the condition.
 */
public class JSConditionEditor extends Hbox {
	private static final long serialVersionUID = 1L;
	private Textbox conditionTB;
	private Module module;
	private ObjectType type;
	/**
	 * True when constructed with a type; it selects the dialog title.
	 */
	boolean isObjectCondition;
	private Button editB;
	
	public JSConditionEditor(Module module, ObjectType type) {
		setWidths("90%,10%");
		this.module = module;
		this.type = type;
		this.isObjectCondition = type != null;
		
		conditionTB = new Textbox();
		conditionTB.setRows(3);
		conditionTB.setWidth("95%");
	}

	/**
	 * Call once after construction; it returns this so the call can be chained.
	 */
	public JSConditionEditor init() {
		ZKUtils.addChangeModifier(conditionTB, null);
		conditionTB.setParent(this);
		editB = new Button("Edit");
		editB.setTooltiptext("Edit Condition");
		editB.setParent(this);

		// Both typing and committed changes are re-sent as onChange of this component.
		conditionTB.addForward("onChanging", this, "onChange");
		conditionTB.addForward("onChange", this, "onChange");

		editB.addEventListener("onClick", new EventListener() {
			@Override public void onEvent(Event event) throws Exception {
				HashMap<String,Object> args = new HashMap<String,Object>();
				args.put("condition", conditionTB.getText());
				args.put("module", module);
				args.put("object-type", type);
				
				Window w = (Window) Executions.createComponents("condition_editor.zul", null, args);
				w.setPage(getPage());
				
				String title = "Edit Datasource Condition";
				if(isObjectCondition)
					title = "Edit " + StringUtils.capitalize(type.getTopLevel().getName()) + " Condition";
				w.setTitle(title);
				w.doModal();
				
				String newCondition = (String) w.getAttribute("condition");
				// The new text is trimmed before comparing, and an unchanged condition posts no
				// event.
				if(newCondition != null && !newCondition.trim().equals(conditionTB.getValue())) {
					conditionTB.setValue(newCondition);
					conditionTB.setSclass("z-textbox user-changed");
					Events.postEvent("onChange", JSConditionEditor.this, null);
				}
			}
		});
		
		return this;
	}
	
	public String getValue() {
		return conditionTB.getValue();
	}
	
	public void setDisabled(boolean disabled) {
		conditionTB.setDisabled(disabled);
		editB.setDisabled(disabled);
	}
	
	public void setValue(String condition) {
		// Unlike the Edit path, which sets the user-changed sclass and posts onChange, a
		// programmatic set then calls resetChanged.
		conditionTB.setValue(condition);
		resetChanged();
	}
	
	public void resetChanged() {
		ZKUtils.resetChangeModifier(conditionTB);
	}
}
