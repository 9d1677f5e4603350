/*
 * Hosts a Keikai spreadsheet editor in a window. The book comes either from a copy of a given Book
 * or from a file path that SpreadsheetUtils resolves. Both constructors end in init, which keeps
 * the panel in ss and sends the spreadsheet's own save action to doSaveAndClose. It then sets the
 * title and row limit through sheetLoaded, and builds the menus and layout in initUI. The menu
 * actions and the window's onClose all act on ss. Saving stores the edited Book as the RETURN_ATTR
 * attribute before the window detaches, so the result is read from that attribute on this window
 * after it closes.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.ui.spreadsheet.SpreadsheetPanel;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;

import io.keikai.api.Exporter;
import io.keikai.api.Exporters;
import io.keikai.api.Importer;
import io.keikai.api.Importers;
import io.keikai.api.model.Book;
import io.keikai.api.model.Sheet;
import io.keikai.ui.AuxAction;
import io.keikai.ui.Spreadsheet;
import io.keikai.ui.UserActionContext;
import io.keikai.ui.UserActionHandler;
import io.keikai.ui.UserActionManager;
import io.keikai.ui.impl.DefaultUserActionManagerCtrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Center;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.North;
import org.zkoss.zul.South;

/**
 * An embedded spreadsheet editor.
 */
public class EndUserSpreadsheetWindow extends SurveyorWindow {

    private static final Logger logger = Logger.getLogger(EndUserSpreadsheetWindow.class);
    /**
     * Attribute name under which doSaveAndClose leaves the edited Book. It is set only when the
     * spreadsheet reports changes, so an absent attribute means nothing was changed.
     */
    public static final String RETURN_ATTR = "sheet";

    private static final long serialVersionUID = 1L;
    /**
     * The panel set by init before any other method runs. Every menu action, the close check and
     * getSpreadsheet go through it.
     */
    private SpreadsheetPanel ss;

    // the local path of the file we are working from
    protected String filePath;

    /**
     * Gives the window its own Book by exporting the given book to bytes and importing them back
     * as a separate copy. Edits made here therefore act on that copy, which is handed back only
     * through RETURN_ATTR.
     */
    public EndUserSpreadsheetWindow(Book book) throws Exception {
        super("", null, true);

        // create a new book from the book passed in
        Exporter exporter = Exporters.getExporter();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        exporter.export(book, bout);

        SpreadsheetPanel sp = new SpreadsheetPanel();
        Importers importers = new Importers();
        Importer importer = importers.getImporter();
        Book importedBook = importer.imports(new ByteArrayInputStream(bout.toByteArray()), "[view private]");
        sp.setBook(importedBook);
        init(sp);
    }

    /**
     * Loads the workbook from the file that SpreadsheetUtils.getFile resolves for p. The path is
     * stored first so that sheetLoaded can use it as the title. Any I/O or import failure
     * propagates out of the constructor.
     */
    public EndUserSpreadsheetWindow(String p) throws Exception {
        super("", null, true);

        // save a reference to the path
        this.filePath = p;

        SpreadsheetPanel sp = new SpreadsheetPanel();
        Importer importer = Importers.getImporter();

        Book book;
        // try-with-resources closes the stream whether or not the import succeeds.
        try (FileInputStream in = new FileInputStream(SpreadsheetUtils.getFile(p).getAbsolutePath())) {
            book = importer.imports(in, "[view private]");
        }

        sp.setBook(book);
        init(sp);
    }

    /**
     * Handles onClose. An unmodified sheet closes with no prompt. When the sheet is modified, YES
     * saves and detaches, and NO lets the close continue without storing the book. CANCEL, or any
     * other answer, stops the event so the window stays open.
     */
    public void closeClicked(Event e) throws Exception {
        if (ss.isModified()) {
            int response = Messagebox.show("Do you want to save your changes?", "Close Spreadsheet",
                    Messagebox.YES | Messagebox.NO | Messagebox.CANCEL , "z-messagebox-icon z-messagebox-question");

            if (response == Messagebox.YES) {
                doSaveAndClose();
            } else if (response != Messagebox.NO) {
                // cancel the close event by stopping propagation
                e.stopPropagation();
            }
        }
    }

    /**
     * Order matters here. ss must be set before sheetLoaded reads its selected sheet, and initUI
     * must run after the book is in place because it parents ss into the layout.
     */
    private void init(SpreadsheetPanel sp) {
        ss = sp;

        // Replaces the spreadsheet's built-in save book action so that it ends in doSaveAndClose,
        // like the File menu. Returning true from process marks the action as handled. isEnabled
        // returning true keeps the action available on every sheet.
        UserActionManager um = ss.getUserActionManager();

        // replace the default action to save and close the window
        um.setHandler(DefaultUserActionManagerCtrl.Category.AUXACTION.getName(),
                AuxAction.SAVE_BOOK.getAction(), new UserActionHandler() {
                    @Override
                    public boolean process(UserActionContext ctx) {
                        try {
                            doSaveAndClose();
                        } catch (Exception e) {
                            // A failure is only logged. The window stays open and the action still
                            // counts as handled.
                            logger.error("cannot save the spreadsheet. " + e.getMessage());
                        }
                        return true;
                    }

                    @Override
                    public boolean isEnabled(Book book, Sheet sheet) {
                        return true;
                    }
                });

        // deal with the newly loaded book
        sheetLoaded();

        // must call after adding the book
        initUI();
    }

    /**
     * Runs after each book is set. The row limit becomes the selected sheet's last row plus 100;
     * for example, a sheet whose last row is 49 shows up to 149 rows, leaving empty rows to type
     * into.
     */
    private void sheetLoaded() {
        // A window built from a Book, or one whose book was replaced by Import, has no path and
        // shows the fixed name instead.
        String title = filePath != null ? filePath : "[view private]";
        setTitle(title);

        // make sure we have plenty of rows
        ss.setMaxVisibleRows(ss.getSelectedSheet().getLastRow() + 100);
    }

    /**
     * Builds the window frame and a border layout: a menu bar in the north, the spreadsheet
     * filling the center and an empty Hbox in the south. The onClose listener sends a close
     * request, such as from the close button that setClosable enables, through closeClicked.
     */
    private void initUI() {
        // add the close listener
        addEventListener("onClose", new EventListener(){
            @Override
            public void onEvent(Event event) throws Exception {
                closeClicked(event);
            }
        });

        setBorder("normal");
        setWidth("640px");
        setHeight("600px");
        setPosition("center");
        setSizable(true);
        setClosable(true);

        // create a border layout
        Borderlayout bl = new Borderlayout();
        bl.setParent(this);

        // set up the menu
        North north = new North();
        north.setParent(bl);
        Menubar mb = new Menubar();
        mb.setParent(north);

        // the file menu
        Menu fileMenu = new Menu("File");
        fileMenu.setParent(mb);
        Menupopup filePopup = new Menupopup();
        filePopup.setParent(fileMenu);

        // import...
        addMenuItem("Import...", "Upload a Spreadsheet To Replace This One", filePopup, new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                // open the file upload and select some file
                Media media = Fileupload.get("Select Spreadsheet To Upload", "Upload Spreadsheet", true);

                byte[] bytes = null;

                // A null upload result leaves the current book untouched.
                if (media == null) return;

                // In-memory media is used directly. Otherwise the stream is read fully into a byte
                // array and then closed.
                if (media.inMemory()) {
                    bytes = media.getByteData();
                } else {
                    InputStream in = media.getStreamData();
                    bytes = IOUtils.toByteArray(in);
                    in.close();
                }

                Importers importers = new Importers();
                Importer importer = importers.getImporter();
                Book book = importer.imports(new ByteArrayInputStream(bytes), "[View Private]");

                // have a new book, put it into the spreadsheet
                ss.setBook(book);
                // The imported book did not come from filePath, so the path is dropped and the
                // title reset. Marking the book modified makes a later save return it even if no
                // cell is edited.
                filePath = null;
                sheetLoaded();
                ss.setModified(true);
            }
        });

        // export...
        addMenuItem("Export...", "Download this spreadsheet to your computer", filePopup, new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                Exporter exporter = Exporters.getExporter();
                Book b = ss.getBook();
                exporter.export(b, bout);
                // The download is named after the window title, which is either filePath or the
                // fixed name.
                Filedownload.save(bout.toByteArray(), "application/vnd.ms-excel", getTitle());
            }
        });

        // save and close
        addMenuItem("Save and Close", null, filePopup, new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                doSaveAndClose();
            }
        });

        // exit
        addMenuItem("Close without Saving", null, filePopup, new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                // Detaches without going through the save prompt in closeClicked, so nothing is
                // stored under RETURN_ATTR.
                doClose();
            }
        });

        // the edit menu
        Menu editMenu = new Menu("Edit");
        editMenu.setParent(mb);
        Menupopup editPopup = new Menupopup();
        editPopup.setParent(editMenu);

        // paste text
        addMenuItem("Paste Text", null, editPopup, new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                ss.onPasteText();
            }
        });

        // the format menu
        Menu formatMenu = new Menu("Format");
        formatMenu.setParent(mb);
        Menupopup formatPopup = new Menupopup();
        formatPopup.setParent(formatMenu);

        // column as date
        addMenuItem("Column as Date (dd/mm/yyyy)", null, formatPopup, new EventListener() {
            // Applies to the column of the current selection. Both date items use a pattern that
            // also carries hours and minutes; they differ only in day and month order.
            @Override
            public void onEvent(Event event) throws Exception {
                // set the format for the whole column
                ss.formatColumnAsDate(ss.getSelection().getColumn(), "d/m/yyyy hh:mm");
            }
        });

        // column as date
        addMenuItem("Column as Date (mm/dd/yyyy)", null, formatPopup, new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                // set the format for the whole column
                ss.formatColumnAsDate(ss.getSelection().getColumn(), "m/d/yyyy hh:mm");
            }
        });

        // column as numeric
        addMenuItem("Column as Numeric", null, formatPopup, new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                // set the format for the whole column
                ss.formatColumnAsNumeric(ss.getSelection().getColumn());
            }
        });

        // the page menu
        Menu pageMenu = new Menu("Page");
        pageMenu.setParent(mb);
        Menupopup pagePopup = new Menupopup();
        pagePopup.setParent(pageMenu);

        // add rows
        addMenuItem("Add Rows", null, pagePopup, new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                // Only a non-null response changes the limit. The response is cast to Integer to
                // match the Intbox, which starts at 10.
                Object response = InputWindow.getResponse("Add Rows", "Number of rows to add:", new Intbox(10), getPage());

                if (response != null) {
                    // The new limit is the visible row count plus the entry, e.g. 200 + 10 = 210.
                    ss.setMaxVisibleRows(ss.getMaxVisibleRows() + (Integer) response);
                }
            }
        });

        // add columns
        addMenuItem("Add Columns", null, pagePopup, new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                // Same flow as Add Rows, applied to the visible column limit instead.
                Object response = InputWindow.getResponse("Add Columns", "Number of columns to add:", new Intbox(10), getPage());

                if (response != null) {
                    // The new limit is the visible column count plus the entry, e.g. 26 + 10 = 36.
                    ss.setMaxVisibleColumns(ss.getMaxVisibleColumns() + (Integer) response);
                }
            }
        });

        // the center
        Center center = new Center();
        center.setParent(bl);
        // The panel fills the center region, so it resizes with the sizable window.
        ss.setWidth("100%");
        ss.setHeight("100%");
        ss.setParent(center);

        // the bottom region
        South south = new South();
        south.setParent(bl);
        Hbox hb = new Hbox();
        hb.setParent(south);
    }

    /**
     * Creates a menu item under mp and attaches el as its click listener. A null ttip leaves the
     * item without a tooltip.
     */
    private void addMenuItem(String label, String ttip, Menupopup mp, EventListener el) {
        Menuitem mi = new Menuitem(label);
        mi.setParent(mp);
        if (ttip != null) mi.setTooltiptext(ttip);
        mi.addEventListener(Events.ON_CLICK, el);
    }

    /**
     * The Save and Close item, the YES answer in closeClicked and the replaced save action all end
     * here. The book is stored only when ss reports changes, and the window then detaches in every
     * case.
     */
    protected void doSaveAndClose() {
        // update the attribute if modified
        if (ss.isModified()) {
            setAttribute(RETURN_ATTR, ss.getBook());
        }

        doClose();
    }

    private void doClose() {
        // close the window
        detach();
    }

    /**
     * Returns the panel that init set. Both constructors call init, so it is set once construction
     * succeeds.
     */
    public Spreadsheet getSpreadsheet() {
        return ss;
    }
}
