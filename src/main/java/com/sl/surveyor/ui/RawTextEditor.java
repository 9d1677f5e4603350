/*
 * Lets the user edit a text passed in as the "text" argument. On OK, the edited value is stored as
 * the window's "text" attribute only if it changed, and then the window is detached.
 */
package com.sl.surveyor.ui;

import com.sl.util.Utils;

import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;

public class RawTextEditor extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
	private Codemirror editor;
	private String text;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		text = (String) Executions.getCurrent().getArg().get("text");
		editor.setValue(text);
	}

	public void onClick$okB(Event ev) throws Exception {
		String data = editor.getValue();
		if (data != null) {
			if (!Utils.equals(text, data)) {
				self.setAttribute("text", data);
			}
			self.detach();
		}
	}
}
