package com.sl.surveyor.ui.spreadsheet;

import com.sl.surveyor.ui.FileSaveDialog;
import com.sl.surveyor.ui.InputWindow;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileValidationService;

import io.keikai.api.Exporter;
import io.keikai.api.Exporters;
import io.keikai.api.Importers;
import io.keikai.api.Range;
import io.keikai.api.Ranges;
import io.keikai.api.model.Book;
import io.keikai.api.model.Sheet;
import io.keikai.ui.AuxAction;
import io.keikai.ui.UserActionContext;
import io.keikai.ui.UserActionHandler;
import io.keikai.ui.UserActionManager;
import io.keikai.ui.impl.DefaultUserActionManagerCtrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Center;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/**
 * Spreadsheet window
 *
 */
public class EditSpreadsheetWindow extends SurveyorForwardComposer {
	private static final Logger logger = Logger.getLogger(EditSpreadsheetWindow.class);

    private static final long serialVersionUID = 1L;
    private SpreadsheetPanel ss; //The spreadsheet component
    private File loadedFile;
    private Center panel;

    @Override
    public void doAfterCompose(final Component comp) throws Exception {
        super.doAfterCompose(comp);

        // The "file" argument must not be null, because initSpreadsheet reads its path straight
        // away.
        loadedFile = (File) Executions.getCurrent().getArg().get("file");
        initSpreadsheet();
        
        // A listener is needed so doClose can cancel the close through stopPropagation.
        window.addEventListener("onClose", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                doClose(event);
            }
        });
    }

    /**
     * If the current document has been modified then prompt the
     * user to save changes. 
     * @param e
     * @throws Exception
     */
    
    public void doClose(Event e) throws Exception {
        // The prompt only appears when the loaded file still exists on disk. Otherwise the window
        // closes without asking.
        if (ss.isModified() && loadedFile != null && loadedFile.exists()) {
            int response = Messagebox.show("Do you want to save your changes?", "Close " + loadedFile.getName(), 304, "z-messagebox-icon z-messagebox-question");
            // Messagebox flags 304 are YES|NO|CANCEL (16+32+256). YES (16) saves before closing,
            // NO (32) closes without saving, and any other answer, such as Cancel, stops the close
            // event so the window stays open.
            if (response == 16) {
                SpreadsheetUtils.save(ss, loadedFile);
                ZKUtils.logUserAction("Saved: " + SpreadsheetUtils.toPath(loadedFile));
                ss.setModified(false); // Finally mark as not modified
            } else if (response != 32) {
                e.stopPropagation();
            }
        }
    }


    private void initSpreadsheet() {
        ss = new SpreadsheetPanel();
        ss.setSrc(loadedFile.getAbsolutePath());
        ss.setHflex("true");
        ss.setVflex("true");
        ss.setParent(panel); //Put it into the view
        
        //Add listeners for the onSave and onOpen events
        ss.addEventListener("onSave", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                EditSpreadsheetWindow.this.onClick$saveMI();
            }
        });

        ss.addEventListener("onOpen", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                EditSpreadsheetWindow.this.onClick$openMI();
            }
        });
		UserActionManager actionManager = ss.getUserActionManager();
        // Routes the spreadsheet's built-in save action to the same path as the Save menu item.
        // Errors are logged and shown to the user, and the action is still reported as handled.
        actionManager.setHandler(DefaultUserActionManagerCtrl.Category.AUXACTION.getName(), AuxAction.SAVE_BOOK.getAction(), new UserActionHandler() {

			@Override
            public boolean isEnabled(Book book, Sheet sheet) {
	            return true;
            }

            @Override
            public boolean process(UserActionContext ctx) {
            	try {
	                EditSpreadsheetWindow.this.onClick$saveMI();
                } catch (Exception e) {                	
	                logger.error("Error saving spreadsheet", e);
	                Messagebox.show("Error saving file: " + e.getMessage(), "Save Error",
	                    1, "z-messagebox-icon z-messagebox-error");
                }
            	return true;
            }
        });
        sheetLoaded();
    }

    /**
     * New spreadsheet selected from "File" menu
     * @throws Exception 
     */
    public void onClick$newMI() throws Exception {
        ss.setBook(SpreadsheetUtils.createNew(null).getBook());
        loadedFile = null;
        sheetLoaded();
    }

    /**
     * Open an existing spreadsheet selected from "File" menu
     * @throws Exception
     */
    public void onClick$openMI() throws Exception {
        // The start directory comes from the window title, which sheetLoaded and doSave set to the
        // file's relative path.
        File initialDir = SpreadsheetUtils.getFile(window.getTitle());
        Window w = new FileOpenDialog(SpreadsheetUtils.getTopDir(), initialDir.getParentFile(), "/images/Insert Table 16 n p8.png");

        w.setPage(window.getPage());

        ZKUtils.doModal(w);

        //Get the selected file
        File f = (File) w.getAttribute("file");
        // A cancelled dialog keeps the current file. The title and visible range are still
        // recomputed.
        if (f != null) {
            ss.setSrc(f.getAbsolutePath());
            loadedFile = f;
        }

        sheetLoaded();
    }
   
    
    /**
     * Save the spreadsheet to the currently loaded file and if it doesn't have one
     * then prompt for one
     * @throws Exception
     */    
    public void onClick$saveMI() throws Exception {
        // If the dialog is cancelled, loadedFile stays null and doSave writes nothing.
        if (loadedFile == null) {

            Window w = new FileSaveDialog(SpreadsheetUtils.getTopDir(), SpreadsheetUtils.getFile(window.getTitle()), "/images/Insert Table 16 n p8.png");
            w.setPage(window.getPage());
            ZKUtils.doModal(w);
            
            //Get the file to use for saving
            loadedFile = (File) w.getAttribute("file");
        }

        doSave(loadedFile);
    }
    
    /**
     * Saves the spreadsheet under another name chosen in the save dialog
     * @throws Exception
     */    
    public void onClick$saveAsMI() throws Exception {
		Window w = new FileSaveDialog(SpreadsheetUtils.getTopDir(), loadedFile, "/images/Insert Table 16 n p8.png");
        w.setPage(window.getPage());
        ZKUtils.doModal(w);
        
        // Get the selected file
	    File f = (File) w.getAttribute("file");
        doSave(f);
    }


    /**
     * Saves the spreadsheet to the file.
     * @param f The file to use for saving. If it is null, nothing is saved
     * @throws IOException If an io error occurs
     */
    private void doSave(File f) throws IOException {

        if (f != null) {
            // Saving to a file makes it the current file for later saves and for the title.
            loadedFile = f;

            //Title on window is set to relative name
            window.setTitle(SpreadsheetUtils.toPath(loadedFile));

            //Write out the saved contents
            OutputStream fout = new FileOutputStream(loadedFile);
            Exporter exporter = Exporters.getExporter(); //Get exporter for xlsx format
            Book book = ss.getBook();
            exporter.export(book, fout);
            fout.close();
            ss.setModified(false); // Finally mark as not modified

            ZKUtils.logUserAction("saved-spreadsheet", loadedFile.getAbsolutePath());
        }
    }    
    
    /**
     * Imports a spreadsheet file after validating it
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public void onImport() throws IOException, InterruptedException {
        try {
            Media media = Fileupload.get("Select Spreadsheet To Upload", "Upload Spreadsheet", true);

            if (media == null)
                return;

            // Validate file before processing
            FileValidationService validator = FileValidationService.getInstance();
            // Rejected files raise SecurityException, which is reported separately below. Only the
            // returned bytes are imported, never the raw upload.
            byte[] bytes = validator.processExcelUpload(media);

            // Import the validated file
            Book book = Importers.getImporter().imports(new ByteArrayInputStream(bytes), media.getName());
            // loadedFile is left as it was, so a later plain save writes the imported contents to
            // the previously loaded file.
            ss.setBook(book);
            sheetLoaded();

            //Mark as modified since the imported contents have not been saved yet
            ss.setModified(true);

        } catch (SecurityException se) {
            // Handle security validation failures
            logger.error("Security violation during spreadsheet import: " + se.getMessage(), se);
            Messagebox.show("Invalid or potentially dangerous file: " + se.getMessage(),
                "Security Error", 1, "z-messagebox-icon z-messagebox-error");
        } catch (Exception ex) {
            // Handle other errors
            logger.error("Error importing spreadsheet", ex);
            Messagebox.show("Error importing file: " + ex.getMessage(), "Import Error",
                1, "z-messagebox-icon z-messagebox-error");
        }
    }

    /**Called when a spreadsheet file is loaded either on initial view or when a file is loaded or imported
     * It sets the correct title for the window and optimises the views 'visible' rows and columns so they fit what is showing
     */
    private void sheetLoaded() {
        // Need to now optimise how we view the spreadsheet
        if (loadedFile != null) {
            window.setTitle(SpreadsheetUtils.toPath(loadedFile));
        }
        // Leaves headroom past the used area of the first sheet. For example, a last row index of
        // 99 gives 129 visible rows. Columns are measured on row 0 only, plus 15.
        ss.setMaxVisibleRows(ss.getBook().getSheetAt(0).getLastRow() + 30);
        ss.setMaxVisibleColumns(ss.getBook().getSheetAt(0).getLastColumn(0) + 15);
    }

    /**
     * Downloads the spreadsheet to computer from which the browser is running
     * @throws IOException
     */
    public void onExport() throws IOException {

        String fname = loadedFile != null ? loadedFile.getName() : window.getTitle();

        if (fname.length() == 0)
            fname = "Unnamed";
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        Exporter exporter = null;
        // Any name not ending in "xlsx" is exported in xls format, whatever its extension. The
        // download MIME type is the same for both formats.
        if (fname.endsWith("xlsx")) {
            exporter = Exporters.getExporter();
        } else {
            exporter = Exporters.getExporter("xls");
        }

        Book book = ss.getBook();
        exporter.export(book, bout);
        Filedownload.save(bout.toByteArray(), "application/vnd.ms-excel", fname);
    }

    /**
     * Paste text from clipboard
     * @throws InterruptedException
     * @throws IOException
     */
    public void onPasteText() throws InterruptedException, IOException {
        ss.onPasteText();
    }
    
	/**
	 * Format the column containing the selected cells as a date cell
	 * Format is day/month/year (4 digits) and time
	 * 
	 * @param e
	 */
    public void onFormatDateColumn(Event e) {	
    	Sheet sheet = ss.getBook().getSheetAt(0);
    	// Only the first sheet is used. The column is taken from the selection's first column.
    	Range range = Ranges.range(sheet, ss.getSelection());
    	ss.formatColumnAsDate(range.getColumn(), "d/m/yyyy hh:mm");
    }
    
	/**
	 * Format the column containing the selected cells as a date cell
	 * Format is month/day/year (4 digits) and time
	 * 
	 * @param e
	 */
    public void onFormatDateColumn2(Event e) {	
    	Sheet sheet = ss.getBook().getSheetAt(0);
    	Range range = Ranges.range(sheet, ss.getSelection());
    	ss.formatColumnAsDate(range.getColumn(), "m/d/yyyy hh:mm");
   }

	/**
	 * Format the column containing the selected cells as a numeric cell
	 * 
	 * @param e
	 */
    public void onFormatNumericColumn(Event e) {	
    	Sheet sheet = ss.getBook().getSheetAt(0);
    	Range range = Ranges.range(sheet, ss.getSelection());
    	ss.formatColumnAsNumeric(range.getColumn());
   }
   

	/** 
	 * Get a textbox to be used for inputting an integer
	 * @return
	 */
	private Textbox getIntegerTextbox() {
		// The field starts at 10. The constraint accepts whole numbers from 1 to 9999.
		Textbox tb = new Textbox("10");
		tb.setConstraint(new Constraint(){

			@Override
			public void validate(Component comp, Object value) throws WrongValueException {
				String s = value.toString().trim();
				try {
					int val = Integer.parseInt(s);
					int MAXVAL = 10000;
					if (val < 1) {
						throw new Exception("Enter a number greater than zero");
					} else if (val >= MAXVAL) {
						throw new Exception("Enter a number less than " + MAXVAL);
					}
				} catch (NumberFormatException e) {
					throw new WrongValueException(comp, "Enter a valid number");
				} catch (Exception e) {
					throw new WrongValueException(comp, e.getMessage());
				}
			}			
			
		});
		return tb;		
	}
	
	/**
	 * Add Rows to the current spreadsheet range
	 * @param e
	 */
	public void onAddRows(Event e) {
		
		Object response = InputWindow.getResponse("Add Rows", "Number of rows to add:", getIntegerTextbox(), window.getPage());
		if (response != null) {
			// The textbox constraint has already limited the text to 1–9999 before a response is
			// returned.
			int num = Integer.parseInt(response.toString().trim());
			// Forces the panel to re-render so the enlarged range is shown.
			ss.invalidate();
			ss.setMaxVisibleRows(ss.getMaxVisibleRows() + num);
		}

	}

	/**
	 * Add Columns to the current spreadsheet range
	 * @param e
	 */
	public void onAddColumns(Event e) {
		
		Object response = InputWindow.getResponse("Add Columns", "Number of columns to add:", getIntegerTextbox(), window.getPage());
		if (response != null) {
			int num = Integer.parseInt(response.toString().trim());
			ss.invalidate();
			ss.setMaxVisibleColumns(ss.getMaxVisibleColumns() + num);
		}
	}
	
}
