/*
 * Provides the spreadsheet file manager window: the superclass supplies the file tree and
 * browsing, while this class roots it at the spreadsheet top directory and requires the
 * edit-spreadsheets privilege. Selecting a file fills the content panel with a property grid and
 * an Open button, which opens an editor window for that file or brings back the one already open.
 * The subWindows map holds one editor per File, and each editor removes itself from the map when
 * it closes. Importing runs from upload through an extension check, content validation, a save
 * dialog, a path check and the write, then updates the tree and fires filesystem events.
 */
package com.sl.surveyor.ui.spreadsheet;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.ui.FileSaveDialog;
import com.sl.surveyor.ui.FilesystemEvent;
import com.sl.surveyor.ui.ManageFilesystemComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.FileValidationService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Column;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class ManageSpreadsheetsWindow extends ManageFilesystemComposer {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ManageSpreadsheetsWindow.class);
	
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		// The directory is created before the superclass call, so the top directory handed to it
		// already exists on first use.
		SpreadsheetUtils.getTopDir().mkdirs();
		super.doAfterCompose(comp, new ManageFilesystemComposer.ViewUse(32, "spreadsheet"), 
				SpreadsheetUtils.getTopDir(), "Spreadsheet");
				
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_SPREADSHEETS);
	}
	
	@Override
	protected void show(Treeitem ti) {
		// The panel is cleared on every call, so a null selection or a folder leaves it empty.
		getContentPanel().getChildren().clear();
		if(ti == null)
			return;
		final File f = (File) ti.getValue();
		
		if(f.isDirectory())
			return;
		
		Vbox vb = new Vbox();
		vb.setParent(getContentPanel());
		vb.setHflex("true");
		
		Toolbar toolbar = new Toolbar();
		toolbar.setParent(vb);
		
		new Label(toStringValue(f)).setParent(toolbar);
		Grid grid = new Grid();
		grid.setParent(vb);
		grid.setHflex("true");
		new Rows().setParent(grid);
		new Column("Property").setParent(grid.getColumns());
		new Column("Value").setParent(grid.getColumns());
		
		createRow("Name", f.getName()).setParent(grid.getRows());
		// Integer division rounds down, so 1500 bytes shows as "1 KB" and any file under 1024
		// bytes shows as "0 KB".
		createRow("Size", (f.length()/1024) + " KB").setParent(grid.getRows());
		createRow("Last Modified", DateFormat.getDateTimeInstance().format(new Date(f.lastModified()))).setParent(grid.getRows());
		
		Button openB = new Button("Open...");
		openB.setParent(vb);
		openB.setStyle("margin-left:8px");
		openB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// The file is read from the tree selection at click time, not from the file
				// captured when the panel was built.
				File file = (File) getTree().getSelectedItem().getValue();
				openSubWindow(file);
			}
		});
	}
	
	protected void openSubWindow(final File file) {
		// subWindows is keyed by File, so opening the same file twice reuses its editor instead of
		// creating a second one.
		Window w = subWindows.get(file);
		if(w == null) {
			HashMap<String, Object> arg = new HashMap<String, Object>();
			arg.put("file", file);
			
			w = (Window) Executions.createComponents("edit_spreadsheet.zul", 
					null, arg);
			// Removing the entry on close means the next Open for this file builds a fresh editor.
			w.addEventListener("onClose", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					subWindows.remove(file);
				}
			});
			
			subWindows.put(file, w);
			w.setPage(window.getPage());
		}
		
		// This runs for reused windows too, so they are reattached to this page, brought to the
		// front and focused.
		w.setPage(window.getPage());
		w.doOverlapped();
		w.focus();
	}
	
	private Row createRow(String prop, String val) {
		Row row = new Row();
		new Label(prop).setParent(row);
		new Label(val).setParent(row);
		return row;
	}

	@Override
	protected File createNewFile(File fileToCreate, String type) throws IOException {
		// Names already ending in .xls or .xlsx, in any case, are kept; "report" becomes
		// "report.xls" and "report.csv" becomes "report.csv.xls".
		String fileName = fileToCreate.getName();
		// if not already ending with .xls or .xlsx, add .xls
		if(!fileName.toLowerCase().endsWith(".xls") && !fileName.toLowerCase().endsWith(".xlsx")) {
			fileToCreate = new File(fileToCreate.getParent(), fileName + ".xls");
		}
		SpreadsheetUtils.createNewFile(fileToCreate, type);
		return fileToCreate;
	}
	
	@Override
	public void onImport(Event e) throws SuspendNotAllowedException, InterruptedException, IOException {
		final Media media = Fileupload.get("Select a Spreadsheet for import", "Import Spreadsheet", true);
		// A null media means nothing was uploaded, so the import ends quietly.
		if(media == null)
			return;
		try {
			String filename = media.getName();
			// A name with no dot gives an empty extension, which the check below rejects.
			String extension = FilenameUtils.getExtension(filename).toLowerCase();
			
			// Check for valid spreadsheet extensions
			if (!extension.equals("xls") && !extension.equals("xlsx")) {
				Messagebox.show("Invalid file format detected. Please select a valid spreadsheet file for upload.",
						"File Type Error", Messagebox.OK, Messagebox.ERROR);
				return;
			}
			
			// Use FileValidationService to validate content
			FileValidationService fileValidator = FileValidationService.getInstance();
			
			// Extract bytes from media
			byte[] bytes;
			try {
				// The validator's SecurityException is shown with the same message as a wrong
				// extension.
				bytes = fileValidator.processExcelUpload(media);
			} catch (SecurityException se) {
				Messagebox.show("Invalid file format detected. Please select a valid spreadsheet file for upload.",
						"File Type Error", Messagebox.OK, Messagebox.ERROR);
				return;
			}
			
			// Sanitize filename
			String sanitizedName = fileValidator.sanitizeFilename(filename);
			
			// Get target directory from tree selection or default to top directory
			File dir = SpreadsheetUtils.getTopDir();
			// The target folder is the parent of a selected file, the selected folder itself, or
			// the top directory when nothing is selected.
			if(getTree().getSelectedItem() != null) {
				File selectedFile = (File) getTree().getSelectedItem().getValue();
				dir = selectedFile.isFile() ? selectedFile.getParentFile() : selectedFile;
			}
			
			// Open file save dialog
			Window w = new FileSaveDialog(SpreadsheetUtils.getTopDir(), 
					new File(dir, sanitizedName), getIcon());
			w.setTitle("Save Uploaded File As");
			w.setPage(window.getPage());
			ZKUtils.doModal(w);
			
			// The dialog returns its choice through the "file" attribute; null means the user
			// cancelled.
			File saveFile = (File) w.getAttribute("file");
			if(saveFile == null)
				return;
			
			// Validate the target path to prevent directory traversal
			if(!saveFile.getAbsolutePath().startsWith(SpreadsheetUtils.getTopDir().getAbsolutePath())) {
				Messagebox.show("Invalid file path. Files must be saved within the spreadsheets directory.",
						"Security Error", Messagebox.OK, Messagebox.ERROR);
				return;
			}
			
			// Ensure the save file has an appropriate extension
			String saveExtension = FilenameUtils.getExtension(saveFile.getName()).toLowerCase();
			if (!saveExtension.equals("xls") && !saveExtension.equals("xlsx")) {
				// getBaseName drops any other extension, so "notes.txt" becomes "notes.xls".
				saveFile = new File(saveFile.getParentFile(), FilenameUtils.getBaseName(saveFile.getName()) + ".xls");
			}
			
			// This is computed before the write, so it records whether the target already existed.
			boolean overwrite = saveFile.exists() && saveFile.isFile();
			
			// Save Excel bytes to the selected location
			saveFile = fileValidator.saveToSecureLocation(bytes, saveFile.getParentFile(), saveFile.getName());
			ZKUtils.logUserAction("Spreadsheet imported", toStringValue(saveFile));
			
			// A new file gets a tree node under its folder's node, or under the root when no
			// matching folder node is found. An overwrite only fires an update event and redraws
			// the details panel if that file is selected.
			if(!overwrite) {
				Treechildren tc = getTree().getTreechildren();
				Treeitem ti = findSpreadsheetFile(saveFile.getParentFile(), getTree().getTreechildren());
				if(ti != null)
					tc = ti.getTreechildren();
					
				createSpreadsheetTreeNode(saveFile).setParent(tc);
				Events.throwEventAsynch(FilesystemEvent.newCreateEvent(window, saveFile));					
			} else {
				Events.throwEventAsynch(FilesystemEvent.newUpdateEvent(window, saveFile));
				if(getTree().getSelectedItem() != null && saveFile.equals(getTree().getSelectedItem().getValue()))
					show(getTree().getSelectedItem());
			}
			
			getTree().setModel(null);
			getTree().setModel(getTree().getModel());
			getTree().invalidate();
			
			// After the tree refresh, the saved file's node is looked up again so it can be
			// selected and shown.
			Treeitem newItem = findSpreadsheetFile(saveFile, getTree().getTreechildren()); 
			if(newItem != null) {
				getTree().selectItem(newItem);
				show(newItem);
			}
		} catch (Exception ex) {
			// Any failure in the steps above is logged and reported in a message box, and the
			// import stops there.
			logger.error("Error importing spreadsheet", ex);
			Messagebox.show("Error importing file: " + ex.getMessage(),
					"Import Error", Messagebox.OK, Messagebox.ERROR);
		}
	}
	
	/**
	 * Builds the node recursively: a folder gets every child from FileUtils.getFiles built at once
	 * and starts collapsed, while a file gets the leaf icon and the leaf context menu.
	 */
	private Treeitem createSpreadsheetTreeNode(File file) {
		Treeitem ti = new Treeitem(file.getName(), file);
		if(file.isDirectory()) {
			ti.setImage("/images/Folder Open Flat 16 n p.png");
			ti.setContext("folderPopup");
			
			new Treechildren().setParent(ti);
			List<File> children = FileUtils.getFiles(file);
			for(File child : children)
				ti.getTreechildren().appendChild(createSpreadsheetTreeNode(child));
			ti.setOpen(false);
		} else {
			ti.setImage(getIcon());
			ti.setContext("leafPopup");
		}
		return ti;
	}
	
	/**
	 * Searches depth-first, matching by File.equals on each node's value. It returns the first
	 * match or null, and a null children list ends that branch.
	 */
	private Treeitem findSpreadsheetFile(File f, Treechildren tc) {
		if(tc == null)
			return null;
		Treeitem found = null;
		for(Component c : tc.getChildren()) {
			Treeitem ti = (Treeitem) c;
			
			if(((File)ti.getValue()).equals(f)) {
				found = ti;
				break;
			}
			found = findSpreadsheetFile(f, ti.getTreechildren());
			if(found != null)
				break;
		}
		
		return found;
	}

	/**
	 * The same icon is used for file nodes and is passed to the import save dialog.
	 */
	@Override
	protected String getIcon() {
		return "/images/Insert Table 16 n p8.png";
	}

	@Override
	protected String getMimeType() {
		return "application/vnd.ms-excel";
	}
	

}
