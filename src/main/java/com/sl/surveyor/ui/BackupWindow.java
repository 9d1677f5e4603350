/*
 * Backup and restore dialog. onCreate loads the schedule, retention, filename and directory
 * settings from Config into the controls, lists the files in the backup directory and wires the
 * listeners. saveSettings writes back only the values that changed and reinitialises backups, and
 * backupClicked and okClicked both run it first. A restore reads the chosen archive into memory
 * and asks about running jobs, schedules and version migration. It then restores on a background
 * thread, which reports failures back through an onRestoreError event on this window.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Backup;
import com.sl.surveyor.Config;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.filefilter.FileFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.DesktopUnavailableException;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timebox;

public class BackupWindow extends SurveyorWindow {

	private static final long serialVersionUID = -2339164097875587498L;
	private static final Logger logger = LoggerFactory.getLogger(BackupWindow.class);

	/**
	 * Each item's value is the backup File, which restoreClicked reads back.
	 */
	Listbox backupsLB;
	
	Checkbox deleteCacheCB;

	Checkbox schedCB;

	Timebox backupTB;
	
	Intbox keepTB;
	
	Hlayout dirBox;
	
	/**
	 * Configured backup time as loaded when the window opened; saveSettings compares the Timebox
	 * against it to decide whether to write a new time.
	 */
	Calendar backupCal;
	
	Listheader backupsLH;
	Textbox backupFilenameTB;
	Textbox backupDirTB;
	Button leftArrow1BTN;
	Listbox backupFilenameLB;
	Label backupDirL;
	
	public void onCreate() throws Exception {
		super.onCreate();
		final Config config = App.getConfig();
		backupsLB = (Listbox) getFellow("backupsLB");
		dirBox = (Hlayout) getFellow("dirBox");
		dirBox.setStyle("background-color:white; color:black; padding:0px 0px 0px 4px; border-style:solid; border-width:1px; border-color:#E3E3E3");
		deleteCacheCB = (Checkbox) getFellow("deleteCacheCB");
		schedCB = (Checkbox) getFellow("schedCB");

		schedCB.setChecked(config.isBackupEnabled());

		backupTB = (Timebox) getFellow("backupTB");
		backupTB.setFormat("HH:mm");
		backupCal = config.getBackupTimeCalendar();
		Date backupDate = backupCal.getTime();
		backupTB.setValue(backupDate);

		
		keepTB = (Intbox) getFellow("keepTB");
		keepTB.setValue(config.getBackupKeepDays());

		// Needs backupsLB, looked up above, because it clears and refills that list.
		refreshBackups();
		addEventListener(Events.ON_CLIENT_INFO, new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				setPosition(null);
			}
		});
		// Posted by the restore thread on failure; shows the error and re-enables the Restore and
		// OK buttons that restoreClicked disabled before starting that thread.
		addEventListener("onRestoreError", new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				Messagebox.show(
						((Exception) event.getData()).getMessage(),
						"Restore", Messagebox.OK, Messagebox.EXCLAMATION);
				((Button) getFellow("restoreB")).setDisabled(false);
				((Button) getFellow("okB")).setDisabled(false);
			}

		});
		backupFilenameLB = (Listbox) getFellow("backupFilenameLB");
		leftArrow1BTN = (Button) getFellow("leftArrow1BTN");
		// The listener reads backupFilenameTB at click time, so assigning that field further down
		// is early enough.
		leftArrow1BTN.addEventListener("onClick", new EventListener(){

			@Override
			public void onEvent(Event ev) throws Exception {
				Listitem selectedItem = backupFilenameLB.getSelectedItem();
				if(selectedItem!=null) {
					String newText = selectedItem.getValue().toString();
					// Appends the selected entry's value to the current filename text. If the
					// textbox holds an invalid value, getText throws, the error mark is cleared
					// and the text becomes the entry value alone.
					try {
						newText =backupFilenameTB.getText()+newText;
					}
					catch (WrongValueException ex) {
						backupFilenameTB.clearErrorMessage();
					}
					backupFilenameTB.setText(newText);
				}
			}
		});
		backupFilenameTB = (Textbox) getFellow("backupFilenameTB");
		backupFilenameTB.setValue(config.getBackupFilename());
		backupDirL= (Label) getFellow("backupDirL");
		
		String backupDir = getShortenedBackupDir(config.getBackupDir());
		backupDirL.setValue(backupDir);
		
		backupDirTB = (Textbox) getFellow("backupDirT");
		final Button dirOkB = (Button) getFellow("dirOkB");
		final Button dirCancelB = (Button) getFellow("dirCancelB");
		
		// Pressing Enter in the directory textbox acts as a click on its OK button.
		backupDirTB.addForward("onOK", dirOkB, "onClick");
		final Popup dirP = (Popup) getFellow("dirP");
		
		dirP.addEventListener("onOpen", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				OpenEvent oe = (OpenEvent) event;
				// Prefills the editor with the currently shown, shortened directory each time the
				// popup opens.
				if (oe.isOpen()) {
					backupDirTB.setText(backupDirL.getValue());
					backupDirTB.focus();
				}				
			}
		});
		dirOkB.addEventListener("onClick",new EventListener() {

			
			@Override
			public void onEvent(Event event) throws Exception {
				// Each WrongValueException marks the textbox with its message and leaves the popup
				// open; only an existing directory gets through to updateBackupDirectory.
				String dir = backupDirTB.getValue().trim();
				if(dir.length()==0) {
					throw new WrongValueException(BackupWindow.this.backupDirTB, "Error: The backup directory cannot be empty");
				}
				if(dir.contains("..")){
					throw new WrongValueException(BackupWindow.this.backupDirTB, "Error: Directories cannot contain ..");
				}
				File backupDir = null;
				// A relative entry is taken under the application home, so "bk" with home /opt/app
				// checks /opt/app/bk.
				if (new File(dir).isAbsolute()) {
					backupDir = new File(dir);
				}
				else {
					backupDir = new File(App.getAppHome(), dir);
				}
				if (backupDir.exists()) {
					if (backupDir.isFile()) {
						throw new WrongValueException(BackupWindow.this.backupDirTB, "Error: That directory name exists as a file");
					}
					else {
						updateBackupDirectory();
						dirP.close();
					}
				}
				else {
					throw new WrongValueException(BackupWindow.this.backupDirTB, "Error: No such directory. Create the directory first");
				}
			}
			
		});
	}

	
	/**
	 * Shortens a configured directory for display and storage. An empty value, or one equal to the
	 * home path ignoring case, becomes "backups". A path under the home loses the home prefix and
	 * separator, so /opt/app/bk/daily with home /opt/app gives bk/daily. Anything else is returned
	 * trimmed.
	 */
	private String getShortenedBackupDir(String backupDir) throws IOException {
		backupDir = backupDir.trim();
		if(backupDir.length()==0 || backupDir.toLowerCase().equals(App.getAppHome().getCanonicalPath().toLowerCase())) {
			backupDir = "backups";
		}
		else if(backupDir.toLowerCase().startsWith(App.getAppHome().getCanonicalPath().toLowerCase())) {
			backupDir = backupDir.substring(App.getAppHome().getCanonicalPath().length()+1);
		}
		return backupDir;
	}

	/**
	 * Rebuilds the backup list. The header shows the shortened configured directory, with its
	 * resolved path as the tooltip. The files listed come from the backup.dir application
	 * property, resolved against the home and created with mkdir if missing.
	 */
	private void refreshBackups() {
		try {
			String backupDirStr = App.getConfig().getBackupDir();
			String backupDirStrResolved = backupDirStr;
			if (!new File(backupDirStr).isAbsolute()) {
				backupDirStrResolved = new File(App.getAppHome(), backupDirStr).getCanonicalPath();
			}
			backupsLH = (Listheader) getFellow("backupsLH");
			backupsLH.setLabel(getShortenedBackupDir(backupDirStr));
			backupsLH.setTooltiptext(backupDirStrResolved);
			backupsLB.getItems().clear();
			File backupDir = null;
			String dir = App.getProperties().getProperty("backup.dir");
			if (new File(dir).isAbsolute()) {
				backupDir = new File(dir);
			}
			else {
				backupDir = new File(App.getAppHome(), dir);
			}
			if (backupDir.exists()){
				if(backupDir.isFile()) {
					// WrongValueException here only carries the message to the catch below, which
					// shows it in a Messagebox.
					throw new WrongValueException("Error: File of that name exists!");
 				}
			}
			else {
				if(!backupDir.mkdir()) {
					throw new WrongValueException("Error: Directory cannot be created!");
				}
			}
			for(File f:backupDir.listFiles()) {
				if(f.isFile() && f.canRead()) {
					Listitem li = new Listitem(f.getName(),f);
					backupsLB.appendChild(li);		
				}
			}
			Listheader nameCol = (Listheader) backupsLB.getListhead().getFirstChild();
			nameCol.sort(false,true);
		} 
		catch (WrongValueException e) {
			try {
				Messagebox.show(e.getMessage());
			} 
			catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		catch (IOException e) {
			try {
				Messagebox.show(e.getMessage(), "Backup and Restore", Messagebox.OK, Messagebox.ERROR);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public void backupClicked() throws InterruptedException {
		// Settings are saved before the privilege check, so they are stored even when the backup
		// is refused.
		saveSettings();
		try {
			if(!ZKUtils.isAllowed(UserPrivileges.Privilege.BACKUP)){ 
				throw new Exception("You are not privileged to perform backups");
			}
			// On success the list is refreshed so the new archive appears; any failure, including
			// a missing privilege, is shown as an error box.
			new Backup().backup();
			refreshBackups();
			Messagebox.show("Backup Complete", "Backup", Messagebox.OK,
					Messagebox.INFORMATION);
		} 
		catch (Exception ex) {
			Messagebox.show(ex.getMessage(), "Backup", Messagebox.OK,
					Messagebox.ERROR);
		}
	}

	public void restoreClicked() throws Exception {
		// Does nothing when no backup is selected.
		if (backupsLB.getSelectedItem() == null)
			return;
		final File backupFile = (File) backupsLB.getSelectedItem().getValue();

		try {

			if(!ZKUtils.isAllowed(UserPrivileges.Privilege.RESTORE)){ 
				throw new Exception("You are not privileged to perform a restore");
			}
			// Running report jobs block a restore: users without EDIT_JOBS are told to wait, and
			// others may cancel every current execution and continue.
			int runningJobs = App.getViewExecutionManager().getCurrentExecutions().size();
			if(runningJobs>0) {
				if (!ZKUtils.isAllowed(UserPrivileges.Privilege.EDIT_JOBS)) {
					Messagebox.show("There are " + runningJobs
							+ " report jobs running that you"
							+ "do not have permission to cancel. Try again when all jobs have finished",
							"Restore",
							Messagebox.OK, Messagebox.EXCLAMATION);
					return;
				}
				int reply = Messagebox.show("There are " + runningJobs
						+ " report jobs running."
						+ "Would you like to cancel them and continue?",
						"Restore",
						Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
				if (reply != Messagebox.YES) {
					return;
				}
				for (ViewExecution viewExec : App.getViewExecutionManager().getCurrentExecutions()) {
					viewExec.cancel();
				}
			}
			int restoreResponse = Messagebox.show(
					"Do you wish to restore your backed up schedules?",
					"Restore Schedules?", 304, Messagebox.QUESTION);
			// Any answer other than Yes or No abandons the restore; Yes or No only decides whether
			// schedules are restored.
			if ((restoreResponse & (Messagebox.YES | Messagebox.NO)) == 0) {
				return;
			}
			Backup backup = new Backup();
			// The whole archive is read into a map of entry name to bytes before anything is
			// changed.
			final Map<String, byte[]> backupFiles = FileUtils
					.unzipToMap(new ZipInputStream(new FileInputStream(
							backupFile)));
			// checkValid returns the backup's version; when its second dot-separated part is 5, as
			// in 5.5.1, the user must agree to migrate.
			String backupVersion = backup.checkValid(backupFiles);
			String[] backupVersionParts = backupVersion.split("\\.");
			if (backupVersionParts[1].equals("5")) {
				int response = Messagebox.show("This backup comes from Surveyor "
						+ backupVersion + ". Would you like to migrate these settings into "
						+ CurrentVersion.getId() + "?", "Restore",
						Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
				if (response != Messagebox.YES) {
					return;
				}
			}

			((Button) getFellow("restoreB")).setDisabled(true);
			((Button) getFellow("okB")).setDisabled(true);
			// The desktop is captured here because the worker thread has no current execution;
			// that thread must activate the desktop before posting onRestoreError to this window.
			final Desktop desktop = getDesktop();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Backup backup = new Backup();
						if (restoreResponse != Messagebox.YES) {
							// Removing schedules.xml from the map is how a No answer keeps the
							// current schedules.
							backupFiles.remove("schedules.xml");
						}
						// The delete-cache checkbox is read on the worker thread, at the moment
						// the restore starts.
						backup.restore(backupFiles,deleteCacheCB.isChecked(), false);
					}
					catch (Exception ee) {
						logger.warn(ee.getMessage());
						logger.debug("", ee);
						try {
							Executions.activate(desktop);
							Events.postEvent("onRestoreError",BackupWindow.this, ee);
						}
						catch (DesktopUnavailableException e1) {
							logger.warn("", e1);
						} 
						catch (InterruptedException e1) {
							logger.warn("", e1);
						}
						finally {
							Executions.deactivate(desktop);
						}
					}

				}
			}).start();
			// Logged as soon as the thread is started, before the restore has finished.
			ZKUtils.logUserAction("restore from backup", backupFile.getName());
		} 
		catch (Exception ex) {
			logger.debug(ex.getMessage(), ex);
			Messagebox.show(ex.getMessage(), "Restore", Messagebox.OK,
					Messagebox.ERROR);
		}
	}

	/**
	 * If saveSettings throws WrongValueException, the window is not detached.
	 */
	public void okClicked() {
		saveSettings();
		detach();
	}

	private void saveSettings() throws WrongValueException {
		Config config = App.getConfig();

		// Writes the time only if the hour or minute differs from the loaded value, as unpadded
		// H:M, so 9:05 is stored as "9:5".
		if(backupTB.getValue()!=null) {
			Calendar newTime = Calendar.getInstance();
			newTime.setTime(backupTB.getValue());
			int newTimeHH = newTime.get(Calendar.HOUR_OF_DAY);
			int newTimeMM = newTime.get(Calendar.MINUTE);
			
			if(backupCal.get(Calendar.HOUR_OF_DAY)!=newTimeHH || backupCal.get(Calendar.MINUTE)!=newTimeMM) {
				String newTimeString = newTimeHH+":"+newTimeMM;
				config.setBackupTime(newTimeString);
			}
		}
		if (schedCB.isChecked() != config.isBackupEnabled()) {
			config.setBackupEnabled(schedCB.isChecked());
		}
		// Retention days are written only when the Intbox holds a valid value that differs from
		// the stored one.
		if(keepTB.isValid()) {
			if(keepTB.getValue().intValue() !=config.getBackupKeepDays()) {
				config.setBackupKeepDays(keepTB.getValue());
			}
		}
		String backupFilename = config.getBackupFilename();
		String newbackupFilename = backupFilenameTB.getValue().trim();
		// A blank filename leaves the stored one unchanged, and a change is logged as a user
		// action.
		if (newbackupFilename !=null && !newbackupFilename.isEmpty() && !backupFilename.equals(newbackupFilename)) {
			ZKUtils.logUserAction("set backup filename", "change from " + backupFilename + " to "
					+ newbackupFilename);
			
			config.setBackupFilename(newbackupFilename);
		}
		// Called on every save, even when nothing changed.
		App.initBackups();
	}

	
	/**
	 * Applies the directory entered in the popup. The label first shows the entry, then the
	 * resolved old and new directories are compared; if they differ, the shortened form is stored
	 * in Config and logged.
	 */
	private void updateBackupDirectory() throws InterruptedException, IOException {
		backupDirL.setValue(backupDirTB.getValue());
		
		String oldBackupDirStr = App.getConfig().getBackupDir();
		File backupDir = getBackupDirectory(backupDirL.getValue());
		File oldBackupDir = getBackupDirectory(oldBackupDirStr);
		if (backupDir.equals(oldBackupDir)) {// Same directory, nothing to change
			return;
		}
		String shortDir = getShortenedBackupDir(backupDir.getAbsolutePath()); 
		
		App.getConfig().setBackupDir(shortDir);
		ZKUtils.logUserAction("set backup dir", 
				"change from "+oldBackupDir+" to "+shortDir);
		
		// When the old directory contains files, the user is offered a copy, which passes only
		// names ending in "pkg" through the first filter; otherwise a plain notice is shown.
		if(oldBackupDir.list(FileFileFilter.FILE).length >0) {
			int response = Messagebox.show("Backup directory has been updated.\nCopy backups to the new directory?",
					"Set Backup Directory",
					Messagebox.YES | Messagebox.NO, Messagebox.INFORMATION);
			if (response == Messagebox.YES) {
				FileUtils.copyDirectory(oldBackupDir, backupDir, new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith("pkg");
					}
				}, new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						return false;
					}
				});
			}			
		}
		else {
			Messagebox.show("Backup directory has been updated.",
					"Set Backup Directory", Messagebox.OK, Messagebox.INFORMATION);
		}
		refreshBackups();
	}


	/**
	 * Resolves a directory string against the application home unless it is already absolute.
	 */
	File getBackupDirectory(String dirStr) {
		File ret = new File(dirStr);
		if (!ret.isAbsolute()) {
			ret = new File(App.getAppHome(), dirStr);
		}
		return ret;
	}	
	
}
