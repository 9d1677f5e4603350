/*
 * Builds a modal window that lets a user browse the tree under a top directory and pick an
 * existing file. The pick is stored as the window's "file" attribute, and then the window
 * detaches. The north select box lists the top directory and every subdirectory, and the center
 * listbox shows the selected directory's entries through a shared ListModelList. setDir keeps the
 * two in step, and the current directory is always read from the select box's selected item.
 * Double-clicking a folder descends into it. Double-clicking a file, or pressing OK with a typed
 * name, goes through closeAndReturnSelected. Toolbar buttons move up a level, create a folder,
 * create an empty spreadsheet file, or upload a file into the current directory.
 */
package com.sl.surveyor.ui.spreadsheet;

import com.sl.surveyor.utils.FileValidationService;

import io.keikai.api.Exporter;
import io.keikai.api.Exporters;
import io.keikai.api.model.Book;
import io.keikai.ui.Spreadsheet;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.North;
import org.zkoss.zul.Popup;
import org.zkoss.zul.South;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * A modal window that a user can use to open an existing file
 */
public class FileOpenDialog extends Window {
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(FileOpenDialog.class);
	/**
	 * Root of the browsable tree; the ".." row and the up button stop here, and directory labels
	 * are built relative to its parent.
	 */
	private File topDir;
	/**
	 * Backing list of File rows for fileLB; setDir clears and refills it, while new and uploaded
	 * files are appended at the end without re-sorting.
	 */
	private ListModelList model;
	/**
	 * Each item's value is the File of one directory; the handlers read the current directory from
	 * its selected item, so an item must always be selected.
	 */
	private Listbox dirLB;
	protected Textbox nameTB;
	private Listbox fileLB;
	/**
	 * Icon shown for rows that are not directories.
	 */
	private final String fileIcon;

	public FileOpenDialog(File _topDir, File initial, String fileIcon) {
		topDir = _topDir;
		this.fileIcon = fileIcon;
		setTitle("Open Spreadsheet");
		setBorder("normal");
		setClosable(true);
		setContentStyle("padding:0px");
		setWidth("500px");
		setHeight("400px");
		
		final Borderlayout bl = new Borderlayout();
		bl.setParent(this);
		
		Center center = new Center();
		center.setParent(bl);
		center.setMargins("10,10,10,10");
		center.setBorder("none");
		
		South south = new South();
		south.setParent(bl);
		south.setBorder("none");
		
		North n = new North();
		n.setParent(bl);
		n.setMargins("10,10,10,10");
		n.setBorder("none");
		
		final Hlayout dirHB = new Hlayout();
		dirHB.setHflex("true");
		dirHB.setParent(n);
		
		dirLB = new Listbox();
		dirLB.setParent(dirHB);
		dirLB.setMold("select");
		dirLB.setWidth("200px");
		// addSubDirs puts topDir first, so index 0 selects the top directory; setDir needs a
		// selected item to compare against.
		populateDirectoryBox();
		dirLB.setSelectedIndex(0);
		
        final Button upB = new Button("", "/images/Close File or Folder 16 n p.png");
        upB.setSclass("imageButton");
        upB.setTooltiptext("Up One Level");
        upB.setParent(dirHB);
        
        final Button newDirB = new Button("", "/images/FolderAdd.gif");
        newDirB.setTooltiptext("Create New Folder");
        newDirB.setParent(dirHB);
        final Button uploadB = new Button("", "/images/Import to Database 16 n p.png");
        uploadB.setTooltiptext("Upload a File");
        uploadB.setParent(dirHB);
        final Button createNewB = new Button("", "/images/Add Document 1 16 n p.png");
        createNewB.setTooltiptext("New File");
        createNewB.setParent(dirHB);
		
        new Space().setParent(dirHB); 
		
		south.setBorder("none");		
		south.setMargins("10,10,10,10");
		
		fileLB = new Listbox();
		fileLB.setHflex("true");
		fileLB.setParent(center);
		new Listhead().setParent(fileLB);
		new Listheader("Name").setParent(fileLB.getListhead());
		
		Listheader sizeLH = new Listheader("Size");
		sizeLH.setParent(fileLB.getListhead());
		sizeLH.setWidth("60px");
		new Listheader("Date Modified").setParent(fileLB.getListhead());
		
		final DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
		
		model = new ListModelList();
		// Shows the top directory's entries for now; setDir at the end of the constructor replaces
		// them with those of the starting directory.
		model.addAll(getFiles(topDir));
		fileLB.setVflex("true");
		fileLB.setModel(model);
		
		final ListitemRenderer lir = new ListitemRenderer() {
			public void render(Listitem li, Object data, int index) throws Exception {
				final File  f = (File) data;
				// new File(dir, "..") has dir as its parent, so the parent's parent is one level
				// up: for /data/a the row holds /data, and a double-click on it opens that folder.
				if (f.getName().equals("..")) {
					li.setValue(f.getParentFile().getParentFile()); //use parent so double click works
					new Listcell(f.getName(), "/images/Folder Open Flat 16 n p.png").setParent(li);
					new Listcell("").setParent(li);
					new Listcell("").setParent(li);
				} else {
					li.setValue(f);
					final String icon = f.isDirectory() ? "/images/Folder Open Flat 16 n p.png" : fileIcon;
					new Listcell(f.getName(), icon).setParent(li);
					// Integer division, so 1500 bytes shows as "1 KB" and any file under 1024
					// bytes shows as "0 KB".
					new Listcell("" + (f.length()/1024) + " KB").setParent(li);
					new Listcell(df.format(f.lastModified())).setParent(li);
				}
				li.addEventListener("onDoubleClick", new EventListener() {
					@Override
					public void onEvent(Event event) throws Exception {
						// Reads the listbox's selected item rather than this row, relying on the
						// double-click having selected the row first.
						final File d = (File) fileLB.getSelectedItem().getValue();
						if (d.isDirectory()) {
							setDir(d);
						} else {
							closeAndReturnSelected(d);
						}
						
					}
				});
			}
		};
		fileLB.setItemRenderer(lir);
		
		final Vbox lowerBox = new Vbox();
		lowerBox.setParent(south);
		lowerBox.setHflex("true");
		
		final Hbox nameHB = new Hbox();
		nameHB.setParent(lowerBox);
		nameHB.setHflex("true");
		new Label("Filename:").setParent(nameHB);
		nameTB = new Textbox();
		nameTB.setHflex("true");
		nameTB.setParent(nameHB);
		
		fileLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				if (fileLB.getSelectedItem() == null) {
					return;
				}
				final File f = (File) fileLB.getSelectedItem().getValue();
				// Directories, including the ".." row whose value is a folder, leave the typed
				// name unchanged.
				if (f.isFile()) { //filter the directories
					nameTB.setValue(f.getName());
				}
			}
		});
		
		
		final Hbox buttonBox = new Hbox();
		buttonBox.setParent(lowerBox);
		buttonBox.setStyle("margin-left:auto; margin-right:auto; margin-top:4px" );
		final Button okB = new Button("OK");
		okB.setParent(buttonBox);
		okB.setWidth("60px");
		final Button cancelB = new Button("Cancel");
		cancelB.setParent(buttonBox);
		cancelB.setWidth("60px");
		cancelB.addForward("onClick", this, "onClose");
		
		// Pressing Enter in the name box acts as a click on OK.
		nameTB.addForward("onOK", okB, "onClick");
		okB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				final String fileName = nameTB.getValue().trim();
				if (fileName.contains("..")) {
					throw new WrongValueException(nameTB, "'..' is not permitted in file names");
				}
				// The typed name is resolved inside the selected directory; closeAndReturnSelected
				// throws WrongValueException for a missing path or a directory, which shows on
				// nameTB and keeps the dialog open.
				File f = new File((File)dirLB.getSelectedItem().getValue(), fileName);
				closeAndReturnSelected(f);
			}
		});
		
		dirLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				setDir((File) dirLB.getSelectedItem().getValue());
			}
		});
		
		/*
		 * Create the new folder popup
		 */
		Popup popup = new Popup();
		popup.setParent(dirHB);
		Vbox vb = new Vbox();
		vb.setParent(popup);
		new Label("New Folder Name").setParent(vb);
		final Textbox newTB = new Textbox("");
		newTB.setParent(vb);
		newTB.setWidth("120px");
		Hbox newFolderBox = new Hbox();
		newFolderBox.setParent(vb);
		final Button createFolderOkB = new Button("OK");
		createFolderOkB.setParent(newFolderBox);
		
		newDirB.setPopup(popup);
		
		newTB.addForward("onOK", createFolderOkB, "onClick");
		createFolderOkB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				final File d = (File) dirLB.getSelectedItem().getValue();
				final String dirName = newTB.getValue().trim();
				if (dirName.length() == 0) {
					throw new WrongValueException(newTB, "Enter a valid directory");
				}
				// Rejecting separators and colons keeps the new folder directly inside the current
				// directory.
				if (dirName.contains("/") || dirName.contains("\\") || dirName.contains(":")) {
					throw new WrongValueException(newTB, "Invalid characters in name");
				}
				
				File newDir = new File(d, dirName);
				if (newDir.isFile() && newDir.exists()) {
					throw new WrongValueException(newTB, "File already exists");
				} else if (newDir.isDirectory() && newDir.exists()) {
					throw new WrongValueException(newTB, "Directory already exists");
				}
				
				// mkdir returning false covers any remaining failure, such as a missing
				// permission.
				if (!newDir.mkdir()) {
					throw new WrongValueException(newTB, "Unknown Error: Directory could not be created");
				}
				
				// The current directory is captured before the box is cleared. Clearing is needed
				// because populateDirectoryBox only appends. Index 0 gives setDir a selection to
				// compare with, and setDir then reselects currDir by matching items with equals.
				File currDir = (File) dirLB.getSelectedItem().getValue();
				//rebuild the directory list from scratch so entries are not duplicated
				dirLB.getItems().clear();
				populateDirectoryBox();
				dirLB.setSelectedIndex(0);
				setDir(currDir);
				popup.close();
			}
		});
		
		popup.addEventListener("onOpen", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Runs each time the popup opens, so earlier input and error text do not linger.
				newTB.setValue("");
				newTB.clearErrorMessage();
				newTB.focus();
				
			}
		});
		
		final Popup newSheetPopup = new Popup();
		createNewB.setPopup(newSheetPopup);
		newSheetPopup.setParent(dirHB);
		final Vbox vb2 = new Vbox();
		vb2.setParent(newSheetPopup);
		new Label("New File Name:").setParent(vb2);
		final Textbox newSheetTB = new Textbox("");
		newSheetTB.setParent(vb2);
		newSheetTB.setWidth("120px");
		final Hbox newSheetHB = new Hbox();
		newSheetHB.setParent(vb2);
		final Button createSheetOkB = new Button("OK");
		createSheetOkB.setParent(newSheetHB);
		final Button createSheetCancelB = new Button("Cancel");
		createSheetCancelB.setParent(newSheetHB);
		newSheetTB.addForward("onOK", createSheetOkB, "onClick"); 
		
		createSheetOkB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				final File d = (File) dirLB.getSelectedItem().getValue();
				final String fileName = newSheetTB.getValue().trim();
				if (fileName.length() == 0) {
					throw new WrongValueException(newSheetTB, "Enter a valid directory");
				}
				if (fileName.contains("/") || fileName.contains("\\") || fileName.contains(":")) {
					throw new WrongValueException(newSheetTB, "Invalid characters in name");
				}
				
				File newFile = new File(d, fileName);
				// Any existing entry with that name blocks creation; unlike the upload path, no
				// overwrite is offered.
				if (newFile.exists()) {
					throw new WrongValueException(newSheetTB, "A " + (newFile.isDirectory() ? "directory" : "file") + " already exists with that name");
				}
				
				// A blank spreadsheet from SpreadsheetUtils.createNew(null) has its Book exported
				// into the new file by Keikai's default exporter; the name is used as typed,
				// whatever its extension.
				Spreadsheet ss = SpreadsheetUtils.createNew(null);
				FileOutputStream fout = new FileOutputStream(newFile);
				Exporter exporter = Exporters.getExporter(); //probably should cache this
				Book book = ss.getBook();
				exporter.export(book, fout);
				fout.close();
				
				// The new file is appended after the sorted entries and takes its sorted place
				// only when the directory is reloaded.
				model.add(newFile);
				newSheetPopup.close();
			}
		});
		
		createSheetCancelB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				newSheetPopup.close();
			}
		});
		
		
		newSheetPopup.addEventListener("onOpen", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				newSheetTB.setValue("");
				newSheetTB.clearErrorMessage();
				newSheetTB.focus();
			}
		});
		
		upB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// At the top directory nothing happens; otherwise setDir receives the parent of
				// the current directory and selects its entry in the select box.
				if (!topDir.equals(dirLB.getSelectedItem().getValue())) {
					setDir(getDir().getParentFile());
				}
				
			}
		});
		
		uploadB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				try {
					// Fileupload.get returns null when the user cancels the upload dialog.
					final Media media = Fileupload.get("Select File To Upload", "Upload File", true);
					if (media == null) {
						return;
					}
					
					FileValidationService validator = FileValidationService.getInstance();
					
					// Validate the upload content and sanitize the filename before creating file object
					byte[] bytes = validator.processExcelUpload(media);
					String sanitizedName = validator.sanitizeFilename(media.getName());
					
					// The existence check uses the sanitized name inside the current directory;
					// any answer other than Yes abandons the upload.
					File f = new File(getDir(), sanitizedName);
					
					if(f.exists()){
						int response = Messagebox.show("Do you want to replace the existing file?", "File Exists.", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
						if(response != Messagebox.YES){
							return;
						}
					} 
					
					// Use the secure file saving method instead
					f = validator.saveToSecureLocation(bytes, getDir(), sanitizedName);
					
							
					// Add to model and let user confirm by clicking OK
					model.add(f);
					
					// Log success for monitoring
					logger.info("File successfully uploaded and validated: " + f.getAbsolutePath());
					
					
				} catch (SecurityException se) {
					
					// SecurityException is caught before the general Exception handler, so it is
					// logged and shown with its own title.
					logger.error("Security violation during file upload: " + se.getMessage(), se);
					Messagebox.show("Invalid or potentially dangerous file: " + se.getMessage(), 
									"Security Error", Messagebox.OK, Messagebox.ERROR);
				} catch(Exception ex){
					logger.error("Error uploading file", ex);
					Messagebox.show("Error uploading file: " + ex.getMessage(), "Upload Error", 
									Messagebox.OK, Messagebox.ERROR);
				}
				
			}
		});
		
		// A null initial means the top directory. A file as initial fills the name box with its
		// name and opens its parent folder.
		if (initial == null) {
			initial = _topDir;
		}
		if (!initial.isDirectory()) {
			nameTB.setText(initial.getName());
			initial = initial.getParentFile();
		}
		setDir(initial);
		
		//final layout logic
		dirHB.invalidate();
	}
	
	private void populateDirectoryBox() {
		// Labels are paths relative to topDir's parent, so they begin with topDir's own name.
		// Example: topDir /srv/books gives topLen 5, and /srv/books/a shows as "books/a".
		// Backslashes become '/' so labels look the same on every platform. topDir must have a
		// parent.
		final int topLen = topDir.getParentFile().getAbsolutePath().length() + 1;
		for (File dir : addSubDirs(topDir, new ArrayList<File>())) {
			new Listitem(dir.getAbsolutePath().substring(topLen).replace('\\', '/'), dir).setParent(dirLB);
		}
	}
	
	/**
	 * The select box is moved only when its selection differs, matching items by File.equals; if
	 * no item matches, the old selection stays. The listing is then rebuilt, with a ".." row first
	 * except at the top directory, which is detected by comparing absolute paths.
	 */
	private void setDir(File newDir) {
		if (!dirLB.getSelectedItem().getValue().equals(newDir)) {
			for (Listitem li : dirLB.getItems()) {
				if (((File) li.getValue()).equals(newDir)) {
					dirLB.setSelectedItem(li);
					break;
				}
			}
		}
		model.clear();
		boolean isTopDir = newDir.getAbsolutePath().equals(topDir.getAbsolutePath());
		if (!isTopDir) {
			model.add(new File(newDir, ".."));
		}
		model.addAll(getFiles(newDir));
	}
	
	/**
	 * Rejects a missing path or a non-file by throwing WrongValueException on nameTB. On success
	 * it stores the file as the "file" attribute before detaching, so the caller can read it once
	 * the window is gone.
	 */
	protected void closeAndReturnSelected(File f) throws InterruptedException {
		if (!f.exists()) {
			throw new WrongValueException(nameTB, "That file does not exist.");
		} else if (!f.isFile()) {
			throw new WrongValueException(nameTB, "Select a valid file");
		}
		setAttribute("file", f);
		detach();
	}
	
	private File getDir() {
		return (File) dirLB.getSelectedItem().getValue();
	}

	
	/**
	 * Depth-first walk that lists each directory before its subdirectories, in the order listFiles
	 * returns them. The contains check keeps a File from being added twice. fromDir must be a
	 * readable directory, since listFiles is iterated directly.
	 */
	private static List<File> addSubDirs(File fromDir, List<File> all) {
		all.add(fromDir);
		for (File f : fromDir.listFiles()) {
			if (f.isDirectory() && !all.contains(f)) {
				addSubDirs(f, all);
			}
		}
		return all;
	}
	
	/**
	 * Directories come first, then other entries, each group sorted by File's natural path order.
	 * Example: entries b.xlsx, Zdir, a.xlsx and Adir come out as Adir, Zdir, a.xlsx, b.xlsx.
	 */
	public static List<File> getFiles(File dir) {
		List<File> ret = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				ret.add(f);
			} else {
				files.add(f);
			}
		}
		Collections.sort(ret);
		Collections.sort(files);
		ret.addAll(files);
		return ret;
	}
}
