/*
 * Turns XML typed into a code editor into Surveyor functions and hands the list back through the
 * "functions" attribute of the composed component; the component is closed whether or not
 * conversion succeeds.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.report.store.ViewVisitor;
import com.sl.surveyor.report.store.ViewVisitorAdapter;

import java.util.List;

import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Messagebox;

public class InsertXMLWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;
	private Codemirror editor;

	public void onClick$okButton(Event ev) throws InterruptedException {
		ViewVisitor visitor = new ViewVisitorAdapter();
		String data = editor.getValue();
		// Wrapping the text in a functions root lets the editor hold several function elements
		// without a root of its own.
		List<Function> functions = ViewStore.buildFunctions("<functions>" + data + "</functions>", visitor);
		// Success needs a non-null list and no visitor messages; otherwise the messages, one per
		// line, replace the generic text.
		if ( (functions != null) && visitor.getMessages().isEmpty()) {
			self.setAttribute("functions", functions);
		}
		else {
			String msg = "Unable to convert the XML to Surveyor functions.";
			if (!visitor.getMessages().isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (EventMessage em : visitor.getMessages()) {
					sb.append(em.getMessage());
					sb.append('\n');
				}
				msg = sb.toString();
			}
			Messagebox.show(msg, "Error in Function XML", Messagebox.OK, Messagebox.ERROR);
		}
		self.detach();
	}
}
