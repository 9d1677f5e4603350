/*
 * Shows a rich text editor dialog. doAfterCompose puts the "text" argument into the editor, and
 * when a "dir" argument is present it retitles the window, relabels the OK button and appends the
 * URL-encoded dir to the editor's configuration path. An onSize listener resizes the editor with
 * the window. The OK handler stores the edited text and closes the dialog.
 */
package com.sl.surveyor.ui;

import com.sl.util.Utils;

import java.net.URLEncoder;

import org.zkforge.ckez.CKeditor;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.SizeEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Window;

public class RichTextEditor extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;
	private Window manageReportTextEdit;
	private CKeditor editor;
	private String text;
	private Button okB;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		text = (String) Executions.getCurrent().getArg().get("text");
		editor.setValue(text);
		Object dir = Executions.getCurrent().getArg().get("dir");

		if (dir != null) {
			manageReportTextEdit.setTitle("Edit HTML Report");
			okB.setLabel("Save");
			
			// The directory value will be used in the zul page
			// as part of the getServiceURL.  However, will be confused
			// about '/' from that value vs the '/' for the zul page. 
			
			dir = URLEncoder.encode((String)dir, "UTF-8");
			
			editor.setCustomConfigurationsPath(editor.getCustomConfigurationsPath() + "?dir=" + dir);
		}
		
		self.addEventListener("onSize", new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				SizeEvent size = (SizeEvent)event;
				// Keeps the editor 185px shorter than the window, e.g. a 600px window gives a
				// 415px editor.
				editor.setHeight((ZKUtils.sizeStringToNumber(size.getHeight())-185)+"px");			
			}
		});
	}

	public void onClick$okB(Event ev) throws Exception {
		String data = editor.getValue();
		
		// A null editor value leaves the dialog open.
		if (data != null) {
			// Unchanged text leaves the "text" attribute unset.
			if (!Utils.equals(text,data))
				self.setAttribute("text",data);
			
			self.detach();
		}
	}
}
