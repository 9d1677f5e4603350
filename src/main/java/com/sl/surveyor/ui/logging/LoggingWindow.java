/*
 * Shows the log4j.properties file under the application home as editable text to users with the
 * TROUBLESHOOT privilege, and writes the edited text back on Save. The file path is fixed when the
 * composer is created.
 */
package com.sl.surveyor.ui.logging;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileUtils;

import java.io.File;
import java.nio.charset.Charset;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Textbox;

public class LoggingWindow extends SurveyorForwardComposer {
	
	private Textbox loggingContentTB;
	/**
	 * The path is resolved against App.getAppHome(), so it does not depend on the working
	 * directory.
	 */
	private File loggingConfFile = new File(App.getAppHome(), "classes/log4j.properties");
	
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.TROUBLESHOOT);
		
		loggingContentTB.setValue(FileUtils.loadFromFile(loggingConfFile));
		loggingContentTB.focus();
	}
	
	public void onClick$saveButton(Event ev) throws Exception {
		// The text is saved in the platform default charset; the action is logged, then the window
		// is detached and an onClose event is posted to it.
		FileUtils.saveToFile(loggingContentTB.getValue(), loggingConfFile, Charset.defaultCharset().name());
		ZKUtils.logUserAction("save log4j properties file");
		window.detach();
		Events.postEvent("onClose", window, null);
	}
}
