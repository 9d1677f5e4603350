/*
 * Lets a user with the TROUBLESHOOT privilege change log4j logger levels at runtime. Composition
 * builds one list row per tracked logger. Each row holds the Logger as its value and a level
 * dropdown preset to the logger's explicit level, or to the inherited entry when none is set.
 * Changing any dropdown enables Apply and Cancel. Apply sets the chosen levels on the loggers and
 * writes them to a properties file, while Cancel resets the dropdowns to the loggers' current
 * levels.
 */
package com.sl.surveyor.ui.logging;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;

@SuppressWarnings("unchecked")
public class DynamicLoggingWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private static final Logger loggerDLW = Logger.getLogger(DynamicLoggingWindow.class);

	/**
	 * Fixes the dropdown order after the inherited entry, from OFF through ALL.
	 */
	private static final Level[] LEVELS = new Level[] {Level.OFF, Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE, Level.ALL};
	/**
	 * Labels the dropdown entry whose value is null, and is written to the properties file for
	 * loggers with no explicit level.
	 */
	private static final String UNSET = "<inherited>";
	private static final String LOGGER_PREFIX = "com.sl.";
	/**
	 * Each short name is shown as is and joined to LOGGER_PREFIX to form the real logger name, so
	 * "surveyor.ui" becomes "com.sl.surveyor.ui".
	 */
	private static final String[] LOGGER_NAMES = new String[] { "surveyor", "surveyor.data", "surveyor.functions", "surveyor.group", "surveyor.report", "surveyor.ui" };
	/**
	 * Maps logger name to level and is kept across Apply clicks; a null value means inherited.
	 * Insertion order fixes the order of entries in the saved file.
	 */
	private Map<String, String> loggerLevels = new LinkedHashMap<String, String>();


	private Listbox loggingLB;
	private Button applyButton;
	private Button cancelButton;

	@SuppressWarnings("rawtypes")
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.TROUBLESHOOT);

		// Insertion order here becomes row order, so the six prefixed loggers come first, then the
		// two fixed entries.
		Map<String, String> displayToFullLogger = new LinkedHashMap<>();

		for(String loggerName : LOGGER_NAMES) {
			displayToFullLogger.put(loggerName, LOGGER_PREFIX + loggerName);
		}

		displayToFullLogger.put("DB Connections", "org.apache.tomcat.jdbc");
		displayToFullLogger.put("PDF Generation", "PDF");

		for(Map.Entry<String, String> entry : displayToFullLogger.entrySet()) {

			Logger logger = Logger.getLogger(entry.getValue());
			// getLevel returns only an explicitly set level and is null when the level is
			// inherited, which is what selects the UNSET item.
			Level level = logger.getLevel();

			Listitem li = new Listitem();
			li.setParent(loggingLB);
			li.setValue(logger);

			Listcell nameCell = new Listcell(entry.getKey());
			nameCell.setParent(li);
			nameCell.setValue(entry.getValue());

			Listcell levelCell = new Listcell();
			levelCell.setParent(li);
			levelCell.setValue(level);

			Listbox levelSelect = new Listbox();
			levelSelect.setParent(levelCell);
			levelSelect.setMold("select");
			levelSelect.setRows(1);

			Listitem unsetItem = new Listitem(UNSET, null);
			unsetItem.setParent(levelSelect);
			unsetItem.setSelected(level == null);

			for(Level loggingLevel : LEVELS) {
				Listitem levelItem = new Listitem(loggingLevel.toString(), loggingLevel);
				levelItem.setParent(levelSelect);
				// Identity comparison matches because the standard log4j Level constants are
				// shared instances.
				if(level == loggingLevel) {
					levelItem.setSelected(true);
				}
			}

			// The listener only enables the buttons; loggers are not changed until Apply.
			levelSelect.addEventListener("onSelect", new EventListener() {
				@Override
				public void onEvent(Event event) throws InterruptedException {
						applyButton.setDisabled(false);
						cancelButton.setDisabled(false);
				}
			});
		}
		loggingLB.focus();
	}

	public void onClick$applyButton(Event ev) throws Exception {

		for(Listitem li : loggingLB.getItems()) {
			Logger logger = (Logger) li.getValue();

			List<Component> children = li.getChildren();
			// Depends on the row layout built in doAfterCompose: cell 0 is the name, and cell 1
			// holds the level dropdown as its first child.
			Listcell levelCell = (Listcell) children.get(1);
			Listbox levelSelect = (Listbox) levelCell.getChildren().get(0);
			Listitem selectedItem = levelSelect.getSelectedItem();
			// The UNSET item carries null, so selectedLevel is null when inherited is chosen.
			Level selectedLevel = (Level) selectedItem.getValue();

			String oldLevel = logger.getLevel() != null ? logger.getLevel().toString() : UNSET;
			String newLevel = selectedLevel != null ? selectedLevel.toString() : UNSET;

			if(logger.getLevel() != selectedLevel) {
				// Choosing inherited clears the logger's explicit level, so it follows its
				// parent's effective level again.
				if(selectedLevel == null) {
					logger.setLevel(null);
				}
				else {
					logger.setLevel(selectedLevel);
				}
			}
			// Every row is recorded whether it changed or not, so after Apply the file lists every
			// shown logger.
			loggerLevels.put(logger.getName(), newLevel.equals(UNSET)? null : newLevel);
		}

		saveAllLogLevels();

		applyButton.setDisabled(true);
		cancelButton.setDisabled(true);

	}

	public void onClick$cancelButton(Event ev) throws Exception {
		for(Listitem li : loggingLB.getItems()) {
			Logger logger = (Logger) li.getValue();

			// The reference is the logger's current level, so after an Apply, Cancel returns to
			// the applied values rather than those shown when the window opened.
			Level originalLevel = logger.getLevel();

			List<Component> children = li.getChildren();
			Listcell levelCell = (Listcell) children.get(1);
			Listbox levelSelect = (Listbox) levelCell.getChildren().get(0);

			for(Listitem selectLi : levelSelect.getItems()) {
				if (selectLi.getValue() == originalLevel) {
					if(!selectLi.isSelected()) {
						selectLi.setSelected(true);
					}
					continue;				
				}
			}
		}
		applyButton.setDisabled(true);
		cancelButton.setDisabled(true);
	}

	/**
	 * Resolves the file under the web app's WEB-INF/classes and overwrites it with the whole
	 * loggerLevels map, writing UNSET for null levels. An IOException is only printed, and levels
	 * already set on loggers stay in effect.
	 */
	public void saveAllLogLevels() { // writes the levels to log-levels.properties
		ServletContext ctx = Executions.getCurrent().getDesktop().getWebApp().getServletContext();
		String logLevelFile = ctx.getRealPath("/WEB-INF/classes/log-levels.properties");

		Properties prop = new Properties();
		try (FileOutputStream output = new FileOutputStream(logLevelFile)) {
			for (Map.Entry<String, String> entry : loggerLevels.entrySet()) {
				String level = entry.getValue() != null ? entry.getValue() : UNSET;
				prop.setProperty(entry.getKey(), level);
			}
			prop.store(output, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the parent by dropping the last dotted segment, for example "com.sl.surveyor.ui" gives
	 * "com.sl.surveyor". A null logger or a name without dots gives null, and log4j's getLogger
	 * creates the parent logger if it does not exist yet.
	 */
	public static Logger getParentLogger(Logger logger) {

		if (logger == null) {
			return null;
		}

		String loggerName = logger.getName();
		int lastDotIndex = loggerName.lastIndexOf('.');

		// If there are no more dots, we've reached the root logger
		if (lastDotIndex == -1) {
			return null;
		}

		String parentName = loggerName.substring(0, lastDotIndex);
		return Logger.getLogger(parentName);
	}

}
