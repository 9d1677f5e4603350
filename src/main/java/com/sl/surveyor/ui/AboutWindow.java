/*
 * Fills the About dialog's labels once the components are composed: the HTML-escaped application
 * name, the build tag and number, the Tomcat server number, and the Java version with a JVM bit
 * width. Caption text comes from the messages resource bundle, whose getString throws
 * MissingResourceException when a key is absent.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;

import eu.javaspecialists.tjsn.memory.FalseFilter;
import eu.javaspecialists.tjsn.memory.MemoryCounterAgent;

import java.util.ResourceBundle;

import org.apache.catalina.util.ServerInfo;
import org.apache.commons.lang.StringEscapeUtils;
import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Label;

public class AboutWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;

	private Label buildTag;
	private Label buildValue;
	private Label tomcatValue;
	private Label javaValue;
	private Label applicationName;
	
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		String appName = StringEscapeUtils.escapeHtml(App.getConfig().getAppName());
		applicationName.setValue(appName);
		ResourceBundle msgs = ResourceBundle.getBundle("messages");
		buildTag.setValue(msgs.getString("about.product_version")+" "+CurrentVersion.getBuildTag());
		buildValue.setValue(CurrentVersion.getBuildNumber());
		tomcatValue.setValue(msgs.getString("about.tomcat")+" "+ServerInfo.getServerNumber());
		// The bit width is the measured size in bytes of a bare Object times four; for example, a
		// size of 16 gives 64.
		long bitLevelNum = MemoryCounterAgent.deepSizeOf(new Object(), new FalseFilter(), new Class[0]) * 4L;
		javaValue.setValue(msgs.getString("about.java_version")+" "+System.getProperty("java.version")+" "+bitLevelNum+" bit");
	}	
}
