// Stand-in for io.keikai.ui.Spreadsheet (the Keikai spreadsheet component, served by no registry): a ZK CE
// component that shows the selected sheet of a book as a grid of editable cells (a paged ZK Grid of in-place
// textboxes), with an optional toolbar (Save), formula bar and sheet bar. Cell edits go into the book through POI
// and post onStartEditing and onAfterCellChange; Save runs the SAVE_BOOK handler set on the user action manager,
// or posts onSave when there is none.
package io.keikai.ui;

import io.keikai.api.AreaRef;
import io.keikai.api.Importers;
import io.keikai.api.Range;
import io.keikai.api.Ranges;
import io.keikai.api.model.Book;
import io.keikai.api.model.Sheet;
import io.keikai.ui.impl.DefaultUserActionManagerCtrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.Set;

import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Textbox;

public class Spreadsheet extends Div {
    private static final long serialVersionUID = 1L;
    private static final int PAGE_SIZE = 30;

    private Book book;
    private String src;
    private int selectedSheet = 0;
    private AreaRef selection = new AreaRef(0, 0, 0, 0);
    private int maxVisibleRows = 200;
    private int maxVisibleColumns = 26;
    private boolean showToolbar, showSheetbar, showFormulabar, showContextMenu;
    private final DefaultUserActionManagerCtrl userActionManager = new DefaultUserActionManagerCtrl();
    private final Set<AuxAction> disabledActions = EnumSet.noneOf(AuxAction.class);

    private boolean redrawNeeded = true;
    private transient Label cellRefLabel;
    private transient Textbox formulaBox;
    private transient ListModelList<Integer> rowModel;

    /** Loads the book from a file path, or else from a resource of the web application. */
    public void setSrc(String src) {
        this.src = src;
        File f = new File(src);
        try (InputStream in = f.isFile() ? new FileInputStream(f) : Executions.getCurrent() == null ? null
                : Executions.getCurrent().getDesktop().getWebApp().getResourceAsStream(src)) {
            setBook(Importers.getImporter().imports(in, f.getName()));
        } catch (IOException e) {
            throw new UiException("Cannot load the spreadsheet " + src + ": " + e.getMessage(), e);
        }
    }

    public String getSrc() {
        return src;
    }

    public void setBook(Book book) {
        this.book = book;
        selectedSheet = 0;
        selection = new AreaRef(0, 0, 0, 0);
        redraw();
    }

    public Book getBook() {
        return book;
    }

    public Sheet getSelectedSheet() {
        return book == null ? null : book.getSheetAt(selectedSheet);
    }

    public AreaRef getSelection() {
        return selection;
    }

    public void setSelection(AreaRef selection) {
        this.selection = selection;
        showSelection();
    }

    public int getMaxVisibleRows() {
        return maxVisibleRows;
    }

    public void setMaxVisibleRows(int rows) {
        maxVisibleRows = rows;
        redraw();
    }

    public int getMaxVisibleColumns() {
        return maxVisibleColumns;
    }

    public void setMaxVisibleColumns(int columns) {
        maxVisibleColumns = columns;
        redraw();
    }

    public void setShowToolbar(boolean show) {
        showToolbar = show;
        redraw();
    }

    public boolean isShowToolbar() {
        return showToolbar;
    }

    public void setShowSheetbar(boolean show) {
        showSheetbar = show;
        redraw();
    }

    public boolean isShowSheetbar() {
        return showSheetbar;
    }

    public void setShowFormulabar(boolean show) {
        showFormulabar = show;
        redraw();
    }

    public boolean isShowFormulabar() {
        return showFormulabar;
    }

    /** Kept for callers; this grid has no context menu of its own. */
    public void setShowContextMenu(boolean show) {
        showContextMenu = show;
    }

    public boolean isShowContextMenu() {
        return showContextMenu;
    }

    public UserActionManager getUserActionManager() {
        return userActionManager;
    }

    /** A disabled action is not offered (the toolbar leaves out its button). */
    public void disableUserAction(AuxAction action, boolean disabled) {
        if (disabled)
            disabledActions.add(action);
        else
            disabledActions.remove(action);
        redraw();
    }

    /** Rebuilds the grid from the book. */
    @Override
    public void invalidate() {
        redraw();
        super.invalidate();
    }

    @Override
    public void onPageAttached(Page newpage, Page oldpage) {
        super.onPageAttached(newpage, oldpage);
        if (redrawNeeded)
            redraw();
    }

    /** Builds the children now if on a page, else when it is attached to one (the grid renders rows when shown). */
    private void redraw() {
        if (getPage() == null) {
            redrawNeeded = true;
            return;
        }
        redrawNeeded = false;
        getChildren().clear();
        cellRefLabel = null;
        formulaBox = null;
        rowModel = null;
        // The toolbar here holds only a Save button, whereas Keikai's toolbar also offers buttons
        // for its other actions, such as a new book, PDF export and inserting pictures, charts and
        // hyperlinks. Turning the toolbar on here gives just that one button, and it goes through
        // doAuxAction.
        if (showToolbar && !disabledActions.contains(AuxAction.SAVE_BOOK)) {
            Hlayout toolbar = new Hlayout();
            toolbar.setParent(this);
            Button save = new Button("Save");
            save.setParent(toolbar);
            save.addEventListener(Events.ON_CLICK, e -> doAuxAction(AuxAction.SAVE_BOOK));
        }
        Sheet sheet = getSelectedSheet();
        if (sheet == null)
            return;
        if (showFormulabar) {
            Hlayout bar = new Hlayout();
            bar.setParent(this);
            cellRefLabel = new Label();
            cellRefLabel.setParent(bar);
            formulaBox = new Textbox();
            formulaBox.setHflex("1");
            formulaBox.setParent(bar);
            formulaBox.addEventListener(Events.ON_CHANGE,
                    e -> cellEdited(selection.getRow(), selection.getColumn(), formulaBox.getValue(), formulaBox));
        }
        Grid grid = new Grid();
        grid.setParent(this);
        grid.setVflex("1");
        // Rows come in pages of PAGE_SIZE behind a pager, unlike Keikai, which shows the sheet as
        // one scrolling grid. A cell on a later page is reached only by paging, so its textbox
        // does not exist until that page is rendered.
        grid.setMold("paging");
        grid.setPageSize(PAGE_SIZE);
        Columns columns = new Columns();
        columns.setParent(grid);
        columns.setSizable(true);
        Column rowHeader = new Column("");
        rowHeader.setWidth("50px");
        rowHeader.setParent(columns);
        for (int c = 0; c < maxVisibleColumns; c++) {
            Column col = new Column(CellReference.convertNumToColString(c));
            col.setWidth(Math.max(30, Math.round(sheet.getPoiSheet().getColumnWidthInPixels(c))) + "px");
            col.setParent(columns);
        }
        rowModel = new ListModelList<>();
        for (int r = 0; r < Math.max(maxVisibleRows, sheet.getLastRow() + 1); r++)
            rowModel.add(r);
        grid.setRowRenderer((org.zkoss.zul.Row row, Integer r, int index) -> renderRow(row, r));
        grid.setModel(rowModel);
        if (showSheetbar) {
            Hlayout bar = new Hlayout();
            bar.setParent(this);
            for (int i = 0; i < book.getNumberOfSheets(); i++) {
                final int index = i;
                Button b = new Button(book.getSheetAt(i).getSheetName());
                b.setDisabled(i == selectedSheet);
                b.setParent(bar);
                b.addEventListener(Events.ON_CLICK, e -> {
                    selectedSheet = index;
                    selection = new AreaRef(0, 0, 0, 0);
                    redraw();
                });
            }
        }
        showSelection();
    }

    private void renderRow(org.zkoss.zul.Row row, int r) {
        new Label(String.valueOf(r + 1)).setParent(row);
        for (int c = 0; c < maxVisibleColumns; c++) {
            final int col = c;
            final Textbox tb = new Textbox(display(cell(r, c)));
            tb.setInplace(true);
            tb.setHflex("1");
            tb.setParent(row);
            tb.addEventListener(Events.ON_FOCUS, e -> setSelection(new AreaRef(r, col, r, col)));
            // The event goes out on every keystroke and carries no data, unlike Keikai, which
            // posts a StartEditingEvent once, when editing of a cell begins, naming the cell and
            // letting a listener cancel the edit. Here a listener cannot stop the edit.
            tb.addEventListener(Events.ON_CHANGING, e -> Events.postEvent("onStartEditing", this, null));
            tb.addEventListener(Events.ON_CHANGE, e -> cellEdited(r, col, tb.getValue(), tb));
        }
    }

    private void showSelection() {
        if (cellRefLabel != null) {
            cellRefLabel.setValue(new CellReference(selection.getRow(), selection.getColumn()).formatAsString());
            Cell cell = cell(selection.getRow(), selection.getColumn());
            formulaBox.setValue(cell != null && cell.getCellType() == org.apache.poi.ss.usermodel.CellType.FORMULA
                    ? "=" + cell.getCellFormula() : display(cell));
        }
    }

    private Cell cell(int r, int c) {
        Row row = getSelectedSheet().getPoiSheet().getRow(r);
        return row == null ? null : row.getCell(c);
    }

    private FormulaEvaluator evaluator() {
        return book.getPoiWorkbook().getCreationHelper().createFormulaEvaluator();
    }

    private String display(Cell cell) {
        return cell == null ? "" : new DataFormatter().formatCellValue(cell, evaluator());
    }

    /**
     * Puts typed text into the cell: "=..." as a formula, a number as a number, a date into a date-formatted cell
     * as a date, other text as text, nothing as an empty cell.
     */
    private void cellEdited(int r, int c, String text, Textbox source) {
        Sheet sheet = getSelectedSheet();
        Range range = Ranges.range(sheet, r, c);
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) {
            range.setCellValue(null);
        } else if (t.startsWith("=") && t.length() > 1) {
            range.setCellValue("");
            Cell cell = cell(r, c);
            try {
                cell.setCellFormula(t.substring(1));
                evaluator().evaluateFormulaCell(cell);
            } catch (FormulaParseException e) {
                cell.setBlank();
                throw new WrongValueException(source, e.getMessage());
            }
        } else {
            try {
                range.setCellValue(Double.parseDouble(t));
            } catch (NumberFormatException nfe) {
                Cell cell = cell(r, c);
                Object value = text;
                if (cell != null && DateUtil.isADateFormat(cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString())) {
                    for (DateFormat df : new DateFormat[] { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
                            DateFormat.getDateInstance(DateFormat.SHORT) }) {
                        try {
                            value = df.parse(t);
                            break;
                        } catch (ParseException pe) {
                            // try the next form
                        }
                    }
                }
                range.setCellValue(value);
            }
        }
        // The event data is the Range of the edited cell, posted as a plain Event, unlike Keikai,
        // whose onAfterCellChange carries a CellAreaEvent. A listener written for Keikai that
        // casts the event to CellAreaEvent fails here.
        Events.postEvent("onAfterCellChange", this, range);
        // Only row r is drawn again, so formula cells on other rows that use the edited cell keep
        // their old text until their row is rendered again. Keikai, by contrast, refreshes every
        // dependent cell after an edit.
        if (rowModel != null && r < rowModel.size())
            rowModel.set(r, r);
        showSelection();
    }

    private void doAuxAction(AuxAction action) {
        UserActionHandler handler = userActionManager.getHandler(DefaultUserActionManagerCtrl.Category.AUXACTION.getName(), action.getAction());
        if (handler != null && handler.isEnabled(book, getSelectedSheet())) {
            handler.process(new UserActionContext() {
                @Override
                public Spreadsheet getSpreadsheet() {
                    return Spreadsheet.this;
                }

                @Override
                public Book getBook() {
                    return book;
                }

                @Override
                public Sheet getSheet() {
                    return getSelectedSheet();
                }

                @Override
                public String getCategory() {
                    return DefaultUserActionManagerCtrl.Category.AUXACTION.getName();
                }

                @Override
                public String getAction() {
                    return action.getAction();
                }
            });
        } else if (action == AuxAction.SAVE_BOOK) {
            Events.postEvent("onSave", this, null);
        }
    }
}
