/*
 * Runs a package import dialog. The user either uploads an XML, ZIP or PKG file or picks a bundled
 * library package. Both paths fill files and name and then call showPackage, which checks the
 * package against this version, sets up one checkbox per importable part and swaps the upload
 * panel for the options panel. The OK handler passes files and the chosen options to
 * PackageImporter.importPackage and shows the returned log.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges.Privilege;
import com.sl.surveyor.importer.PackageImporter;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.FileValidationService;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Level;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Vbox;

public class ImportPackageWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;
	private Button fileUL;
	private Vbox uploadPanel;
	private Vbox optionsPanel;
	private Hbox buttonBox;
	private Checkbox viewsCB;
	private Checkbox groupsCB;
	private Checkbox intervalsCB;
	private Checkbox schedulesCB;
	private Checkbox librariesCB;
	private Checkbox overwriteCB;
	private Label infoL;
	private Label descriptionL;
	private Listbox libraryLB;
	/**
	 * Package content keyed by entry name, such as "groups.xml". It is null until a package loads
	 * and is reset to null after a failed upload, so showPackage, configureCheckbox and the OK
	 * handler need it set.
	 */
	private Map<String, byte[]> files;

	/**
	 * Fallback package name, taken from the sanitized upload filename or the list item label;
	 * showPackage uses it when the package names none.
	 */
	String name = null;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		// Any one of these five privileges is enough to use the dialog; only when all are missing
		// is a close posted and the refusal logged.
		if (!ZKUtils.isAllowed(Privilege.EDIT_GROUPS) && !ZKUtils.isAllowed(Privilege.IMPORT_GROUPS) && !ZKUtils.isAllowed(Privilege.EDIT_LIBRARIES)
				&& !ZKUtils.isAllowed(Privilege.EDIT_VIEWS) && !ZKUtils.isAllowed(Privilege.PUBLISHER_ADMIN)) {
			Events.postEvent("onClose", window, null);
			Messagebox.show("You are not authorized to access " + window.getTitle(), "Authorization Error", Messagebox.OK, Messagebox.ERROR);
			ZKUtils.logUserAction(ZKUtils.getUserName(), "unauthorized access", "You are not authorized to access " + window.getTitle(), Level.WARN);
		}

		fileUL.addEventListener("onUpload", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				processUpload(event);
			}
		});
		// Each bundled package becomes a list item labelled with its key and holding its File as
		// value; the local name here shadows the field, which stays untouched.
		for (Map.Entry<String, File> entry : PackageImporter.getLibraryPackages().entrySet()) {
			String name = entry.getKey();
			new Listitem(name, entry.getValue()).setParent(libraryLB);
		}
		if (libraryLB.getItemCount() > 0) {
			libraryLB.setSelectedIndex(0);
		}
		libraryLB.addEventListener(Events.ON_SELECT, new EventListener<SelectEvent<Listitem, File>>() {
			@Override
			public void onEvent(SelectEvent<Listitem, File> event) throws Exception {
				Listitem li = libraryLB.getSelectedItem();
				File f = li.getValue();
				if (f != null) {
					try {
						files = PackageImporter.loadPackage(f);
						name = li.getLabel();
						showPackage();
					} catch (Exception e) {
						Messagebox.show("Error loading package: " + e.getMessage(), "Import Package", Messagebox.OK, Messagebox.ERROR);
					}
				}
			}
		});

	}

	public void fileUL$onClose(Event e) {
		Events.postEvent("onClose", window, null);
	}

	public void processUpload(Event e) throws InterruptedException {
    try {
      UploadEvent ue = (UploadEvent) e;
      Media m = ue.getMedia();
      String extension = FilenameUtils.getExtension(m.getName()).toLowerCase();
      
      FileValidationService fileValidator = FileValidationService.getInstance();
      
      if ("xml".equals(extension)) {
        try {
          byte[] xmlData = fileValidator.processAndValidateXmlUpload(m);
          // A bare XML upload is treated as a groups file: the map gets exactly one entry,
          // "groups.xml", so only the groups checkbox can show.
          files = new HashMap<String, byte[]>();
          files.put("groups.xml", xmlData);
          name = fileValidator.sanitizeFilename(m.getName());
        } catch (SecurityException | IOException ex) {
          throw new Exception("Invalid XML file: " + ex.getMessage());
        }
      } else if ("zip".equals(extension) || "pkg".equals(extension)) {
        try {
          files = fileValidator.processAndValidateZipUpload(m);
          name = fileValidator.sanitizeFilename(m.getName());
        } catch (SecurityException | IOException ex) {
          throw new Exception("Invalid package file: " + ex.getMessage());
        }
      } else {
      	throw new Exception("Invalid file type");
      }

      showPackage();
    } catch (Exception ex) {
      Messagebox.show("Invalid file format detected. Please select a valid file for upload.", "File Type Error",
          Messagebox.OK, Messagebox.ERROR);
      files = null;
      name = null;
    }
	}

	private void showPackage() throws Exception {
		try {
			PackageImporter.PackageInfo pi = PackageImporter.getPackageInfo(files);
			PackageImporter.validateAgainstThisVersion(pi);

			// Each checkbox is paired with the entry it imports and the privilege it needs;
			// intervals come from "user.properties" and share the views privilege.
			configureCheckbox(groupsCB, "groups.xml", ZKUtils.isAllowed(Privilege.EDIT_GROUPS) || ZKUtils.isAllowed(Privilege.IMPORT_GROUPS));
			configureCheckbox(viewsCB, "all_views.xml", ZKUtils.isAllowed(Privilege.EDIT_VIEWS));
			configureCheckbox(schedulesCB, "schedules.xml", ZKUtils.isAllowed(Privilege.PUBLISHER_ADMIN));
			configureCheckbox(librariesCB, "libraries.xml", ZKUtils.isAllowed(Privilege.EDIT_LIBRARIES));
			configureCheckbox(intervalsCB, "user.properties", ZKUtils.isAllowed(Privilege.EDIT_VIEWS));
			if ((pi.packageName == null) && (name != null)) {
				pi.packageName = name;
			}

			// With packageName "Reports" and packageVersion "2" the heading reads "Reports v2",
			// but "Reports 2" already ends with "2" and gets no suffix; with no name at all it
			// stays "package".
			String packageDisplayStr = "package";
			if (pi.packageName != null) {
				packageDisplayStr = pi.packageName.trim();
				if (pi.packageVersion != null && !packageDisplayStr.endsWith(pi.packageVersion)) {
					packageDisplayStr += " v" + pi.packageVersion;
				}
			}
			infoL.setValue("Import " + packageDisplayStr + " from Surveyor " + pi.requiresSurveyorVersion);
			if (pi.packageDescription != null)
				descriptionL.setValue(pi.packageDescription);

			// The dialog switches to the options view only after the package checks pass; on error
			// the upload panel stays in place.
			buttonBox.setVisible(true);
			optionsPanel.setVisible(true);
			uploadPanel.setVisible(false);

			window.getFellow("bar").setVisible(true);
		} catch (Exception e) {
			Messagebox.show(e.getMessage(), "Package Error", Messagebox.OK, Messagebox.ERROR);
		}
	}

	private void configureCheckbox(Checkbox cb, String filename, boolean hasPriv) {
		// A missing entry hides its checkbox; otherwise the item count is appended to the current
		// label, so "Groups" with five items becomes "Groups (5)".
		if (!files.containsKey(filename)) {
			cb.setVisible(false);
		}
		else {
			cb.setLabel(cb.getLabel() + " (" + PackageImporter.getItemCount(files, filename) + ')');
		}
		// Without the privilege the box is disabled, unchecked and grayed; with it the box starts
		// checked even when hidden, which is why the OK handler also tests visibility.
		cb.setDisabled(!hasPriv);
		if (!hasPriv) {
			cb.setTooltiptext("Insufficient privilege to perform this action");
			cb.setChecked(false);
			cb.setStyle("color:gray");
		}
		else {
			cb.setStyle("");
			cb.setTooltiptext("");
			cb.setChecked(true);
		}
	}

	public void onClick$okB(Event e) throws InterruptedException {
		try {
			boolean overwrite = overwriteCB.isChecked();
			boolean views = viewsCB.isVisible() && viewsCB.isChecked();
			boolean groups = groupsCB.isVisible() && groupsCB.isChecked();
			boolean schedules = schedulesCB.isVisible() && schedulesCB.isChecked();
			boolean intervals = intervalsCB.isVisible() && intervalsCB.isChecked();
			boolean libraries = librariesCB.isVisible() && librariesCB.isChecked();
			Collection<EventMessage> messages = PackageImporter.importPackage(files, overwrite, libraries, views, groups, schedules, intervals);
			// When the importer returns no messages, a single "Import Complete" entry is added so
			// the log window has something to show.
			if (messages.isEmpty()) {
				messages.add(new EventMessage("Import Complete"));
			}
			EventMessageWindow w = new EventMessageWindow("Import Surveyor Package", "Log Details", messages);
			w.setPage(getPage());
			w.doOverlapped();
			ZKUtils.logUserAction("import surveyor package");
			Events.postEvent("onClose", window, null);
		} catch (Exception ex) {
  		Messagebox.show("Error: " + ex.getMessage(), "Error", Messagebox.OK, Messagebox.ERROR);
		}
	}

	public void onClick$cancelB(Event e) {
		super.destroy();
	}
}
