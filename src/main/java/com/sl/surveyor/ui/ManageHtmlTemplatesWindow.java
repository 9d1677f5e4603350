package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.utils.FileValidationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkforge.ckez.CKeditor;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.SizeEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.LayoutRegion;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Backs a window that can be used to add, delete, move, or rename HTML templates.
 */
public class ManageHtmlTemplatesWindow extends ManageFilesystemComposer {
	private static final long serialVersionUID = 0x1L;
	private static final Logger logger = LoggerFactory.getLogger(ManageHtmlTemplatesWindow.class);
	private static final String HTML_TEMPLATE = "HTML Template";

	/**
	 * When ZK injects components for this page, it will first inject the auto-wired ones, 
	 * the initialize can use these objects without null checks.  It will then call 
	 * doAfterCompose(), which sub-classes should ALWAYS override and call this super.doAfterCompose()
	 * first, but then wire their manual components, etc.
	 */

	/* Manual components for this page  */
	private CKeditor editor;
	private Vbox editorBox;

	public ManageHtmlTemplatesWindow() {
	}

	/*
	 * Initialization
	 */

	@Override
	public void doAfterCompose( Component comp) throws Exception {
		/* Ensure templates directory exists */
		File templatesDir = new File(App.getAppHome(), "templates");
		if (!templatesDir.exists()) {
			templatesDir.mkdirs();
		}

		// The tree root is the "templates" folder under the app home, created above if missing.
		super.doAfterCompose(comp, new ViewUse(0, "file"), new File(App.getAppHome(), "templates"), HTML_TEMPLATE );
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);	//Only allow editing views if user has authority

		/* Resize the editor when the left panel is resized */
		getLeftPanel().addEventListener( "onSize", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				SizeEvent size = (SizeEvent)event;
				// A left-panel resize only changes the splitter, so the window's current width and
				// height are reused.
				updateEditorDimensions( size.getWidth(), window.getWidth(), window.getHeight() );
			}
		});

		/* Listen for resizing of the window itself */
		self.addEventListener("onSize", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				SizeEvent size = (SizeEvent)event;
				String leftWidth = getLeftPanel().getWidth();
				String windowWidth = size.getWidth();
				// On a window resize the new size comes from the event, while the left width is
				// read from the panel.
				updateEditorDimensions( leftWidth, windowWidth, size.getHeight() );
			}
		});

		self.addEventListener("onMaximize", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				updateEditorDimensions( getLeftPanel().getWidth(), window.getWidth(), window.getHeight() );
			}
		});
		
		// Set secure permissions on templates directory
		try {
			FileValidationService.getInstance().setSecurePermissions(templatesDir);
		} catch (Exception e) {
			logger.warn("Failed to set secure permissions on templates directory", e);
		}
	}

	/**
	 * A node/tree item was selected, update the "details" panel on the right side.
	 * @param ti may be null which means nothing is selected.
	 */
	@Override
	protected void show( final Treeitem ti ) {
		LayoutRegion contentPanel = getContentPanel();
		//Clear anything that's in it
		contentPanel.getChildren().clear();

		// The panel is already cleared, so a null item leaves it empty.
		if(ti == null) return;

		final File f = (File)ti.getValue();

		if(f.isDirectory()) {
			// Clearing the editor makes updateEditorDimensions do nothing while a folder is shown.
			editor = null;
			return;
		}

		editorBox = new Vbox();
		editorBox.setParent(contentPanel);
		editorBox.setHflex("true");

		String str;
		try {
			str = FileUtils.readFileToString(f);
		} catch(Exception ee) {
			// On a read failure the error text is loaded into the editor instead of the file
			// contents.
			str = "Error reading file!\n<pre>" + ee.getMessage() + "</pre>";
		}
		final String s = str;

		editor = new CKeditor();
		editor.setId("ckeditor");
		editor.setCustomConfigurationsPath("/admin/ckconfig.js");
		editor.setToolbar("Simple");
		editor.setValue(s);
		// Runs before the editor is attached, because updateEditorDimensions clears the panel and
		// re-attaches only editorBox.
		updateEditorDimensions(getLeftPanel().getWidth(), window.getWidth(), window.getHeight());
		editor.setParent(editorBox);

		Hbox buttonBox = new Hbox(); 
		buttonBox.setParent(editorBox);

		Button updateB = new Button("Update");
		updateB.setParent(buttonBox);
		updateB.setStyle("margin-left:8px");
		updateB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Compares against the text loaded when the item was shown, so unchanged content
				// is never rewritten.
				if(!editor.getValue().equals(s)) {
					FileUtils.writeStringToFile(f, editor.getValue());
					// Set secure permissions on the updated file
					try {
						FileValidationService.getInstance().setSecurePermissions(f);
					} catch (Exception e) {
						logger.warn("Failed to set secure permissions on file: " + f.getAbsolutePath(), e);
					}
				}
			}
		});
	}

	/**
	 * Sizes the editor to fill the content panel beside the left panel.
	 */
	private void updateEditorDimensions(String leftWidth, String windowWidth, String windowHeight) {
		if(editor != null) {
			LayoutRegion contentPanel = getContentPanel();
			contentPanel.getChildren().clear(); //Removes update button, editor
			editorBox.setParent(contentPanel);	//Re-attach the editor box after clearing
			// The editor fills the window minus the left panel and 16px, e.g. 1000 and 250 give
			// 734px.
			editor.setWidth( ( ZKUtils.sizeStringToNumber(windowWidth) -  ( ZKUtils.sizeStringToNumber(leftWidth) + 16 ) ) + "px" );
			// With no height the editor keeps its previous height. Otherwise 272px is reserved,
			// e.g. 800 gives 528px.
			if(windowHeight != null) {
				editor.setHeight( ZKUtils.sizeStringToNumber(windowHeight) - 272 + "px" );
			}
		}
	}

	/**
	 * Create a new base file (node) in the tree.  
	 */
	@Override
	protected File createNewFile( File fileToCreate, String type ) throws IOException {
		String fileName = fileToCreate.getName();
		// The extension check ignores case, so "a.HTM" is kept and "a" becomes "a.html".
		if(!fileName.toLowerCase().endsWith(".htm") && !fileName.toLowerCase().endsWith(".html")) {
			fileToCreate = new File( fileToCreate.getParent(), fileName + ".html" );	//Append .html
		}

		// Sanitize the filename
		String sanitizedName = FileValidationService.getInstance().sanitizeFilename(fileToCreate.getName());
		// Sanitizing runs after the extension is added, so the sanitized name is the final file
		// name.
		fileToCreate = new File( fileToCreate.getParent(), sanitizedName );
		
		FileOutputStream fout = new FileOutputStream( fileToCreate);
		// Creates an empty file, or truncates an existing one to zero bytes.
		fout.write("".getBytes());
		fout.close();
		
		// Set secure permissions on the new file
		try {
			FileValidationService.getInstance().setSecurePermissions(fileToCreate);
		} catch (Exception e) {
			logger.warn("Failed to set secure permissions on new file: " + fileToCreate.getAbsolutePath(), e);
		}

		return( fileToCreate );
	}

	@Override
	public void onImport(Event e) throws SuspendNotAllowedException, InterruptedException, IOException {
		try {
			Media media = Fileupload.get("Select a HTML Template for import", "Import HTML Template", true);
			// Null means the user cancelled the upload.
			if(media == null) return;

			// Validate and read the uploaded file
			FileValidationService fileValidator = FileValidationService.getInstance();
			byte[] htmlContent;
			
			try {
				htmlContent = fileValidator.validateAndReadHtmlFile(media);
			} catch (SecurityException ex) {
				Messagebox.show(
					"Invalid file format detected. Please select a valid file for upload.",
					"File Type Error",
					Messagebox.OK,
					Messagebox.ERROR
				);
				return;
			}
			
			// Sanitize filename and ensure .html extension
			String sanitizedName = fileValidator.sanitizeFilename(media.getName());
			if (!sanitizedName.toLowerCase().endsWith(".html") && !sanitizedName.toLowerCase().endsWith(".htm")) {
				// getBaseName drops only the last extension, e.g. "page.txt" becomes "page.html".
				sanitizedName = FilenameUtils.getBaseName(sanitizedName) + ".html";
			}

			// The default folder is the root. A selected file is replaced by its parent folder.
			File dir = topDir;
			if(getTree().getSelectedItem() != null) {
				dir = (File)getTree().getSelectedItem().getValue();
				if(dir.isFile()) dir = dir.getParentFile();
			}

			// Ask where to save the uploaded file
			Window w = new FileSaveDialog(topDir, new File( dir, sanitizedName ), getIcon());
			w.setTitle("Save Uploaded File As");
			w.setPage( window.getPage() );
			ZKUtils.doModal(w);

			File saveFile = (File)w.getAttribute("file");
			// Null means the save dialog was cancelled.
			if(saveFile == null) return;

			// The save proceeds only when the chosen path starts with the root folder's absolute
			// path.
			if(saveFile.getAbsolutePath().startsWith(topDir.getAbsolutePath())) {
				// Double-check extension is still valid
				String extension = FilenameUtils.getExtension(saveFile.getName()).toLowerCase();
				if (!extension.equals("html") && !extension.equals("htm")) {
					saveFile = new File(saveFile.getParentFile(), FilenameUtils.getBaseName(saveFile.getName()) + ".html");
				}
				
				// Use secure save method from FileValidationService
				boolean overwrite = saveFile.exists() && saveFile.isFile();
				fileValidator.saveToSecureLocation(
					htmlContent, 
					saveFile.getParentFile(), 
					saveFile.getName()
				);
				
				ZKUtils.logUserAction(HTML_TEMPLATE + " imported", toStringValue(saveFile));

				if(!overwrite) {
					Treechildren tc = getTree().getTreechildren();
					// If the parent folder has no tree node, the new node goes under the tree
					// root.
					Treeitem ti = findFile( saveFile.getParentFile(), getTree().getTreechildren());
					if(ti != null) tc = ti.getTreechildren();

					createFileTreeNode(saveFile).setParent(tc);
					Events.throwEventAsynch( FilesystemEvent.newCreateEvent(window, saveFile));
				}

				// Selects the saved file whether it was newly created or overwritten.
				Treeitem ti = findFile( saveFile, getTree().getTreechildren());
				if(ti != null) getTree().selectItem(ti);
			} else {
				Messagebox.show("Invalid file path. Files must be saved within the templates directory.", 
					"Security Error", Messagebox.OK, Messagebox.ERROR);
			}
		} catch (Exception ex) {
			// Any other import failure is logged and shown to the user with its message.
			logger.error("Error importing HTML template", ex);
			Messagebox.show("Error importing file: " + ex.getMessage(), "Import Error", 
				Messagebox.OK, Messagebox.ERROR);
		}
	}

	@Override
	protected String getIcon() {
		return( "/images/Web Document 16 n p.png" );
	}

	@Override
	protected String getMimeType() {
		return( "text/html" );
	}

}
