/*
 * Extends the Keikai spreadsheet component as a simple editor: the constructor turns on the
 * toolbar, sheet bar, formula bar and context menu, and turns off several actions. A modified flag
 * is set by editing events and by pasting, and cleared by setSrc or setModified. The Paste Text
 * dialog writes delimited text into cells, starting at the current selection. Two helpers apply a
 * data format to a whole column.
 */
package com.sl.surveyor.ui.spreadsheet;

import com.sl.surveyor.ui.ZKUtils;

import io.keikai.api.CellOperationUtil;
import io.keikai.api.Range;
import io.keikai.api.Ranges;
import io.keikai.api.model.Sheet;
import io.keikai.ui.AuxAction;
import io.keikai.ui.Spreadsheet;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class SpreadsheetPanel extends Spreadsheet {
	private static final long serialVersionUID = 1L;
	/**
	 * Set to true by editing events and by pasting, and reset to false by loading a new source or
	 * by a setModified call.
	 */
	private boolean modified = false;
	protected Popup cellpopup;
	protected ClickType clickType;
	
	private static enum ClickType {
		LEFT_HDR, TOP_HDR, CELL
	}
	public SpreadsheetPanel() {
		setShowToolbar(true);
		setShowSheetbar(true);
		setShowFormulabar(true);
		
		setShowContextMenu(true);
			
		//disable some things since we only want a simple spreadsheet
		disableUserAction(AuxAction.NEW_BOOK, true);
		disableUserAction(AuxAction.SAVE_BOOK, false);
		disableUserAction(AuxAction.EXPORT_PDF, true);
		disableUserAction(AuxAction.INSERT_PICTURE, true);
		disableUserAction(AuxAction.INSERT_CHART, true);
		disableUserAction(AuxAction.HYPERLINK, true);
		modified = false;
		
		Menuitem mi = new Menuitem("Paste Text");
		mi.setParent(cellpopup);
		mi.setImage("/images/Paste 16 n g.png");
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				onPasteText();
			}
		});
		
		// Starting an edit and any cell change both set the flag, even when the edit leaves the
		// value unchanged.
		addEventListener("onStartEditing", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				modified = true;
			}
		});
		
		addEventListener("onAfterCellChange", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				modified = true;
			}
		});
	}
	public boolean isModified() {
		return modified;
	}
	
	public void setModified(boolean m) {
		modified = m;
	}
	
	public void onPasteText() throws InterruptedException, IOException {
		final Window w = new Window("Paste Text", "normal", false);
		w.setWidth("300px");
		Vbox vb = new Vbox();
		vb.setParent(w);
		vb.setHflex("true");
		new Label("Paste text below:").setParent(vb);
		final Textbox tb = new Textbox();
		tb.setParent(vb);
		tb.setHflex("true");
		tb.setRows(6);
		
		final Textbox formatTB = new Textbox();
		// The default pattern comes from the locale's short date format, and the cast relies on
		// the factory returning a SimpleDateFormat.
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		final Hbox hb = new Hbox();
		hb.setParent(vb);
		hb.setAlign("center");
		new Label("Date format: ").setParent(hb);
		formatTB.setText(sdf.toPattern());
		formatTB.setInplace(true);
		formatTB.setParent(hb);
		formatTB.setCols(sdf.toPattern().length() + 1);
		// Rejects any pattern that SimpleDateFormat cannot compile, so the parse below receives a
		// valid pattern.
		formatTB.setConstraint(new Constraint() {
			@Override
			public void validate(Component comp, Object value) throws WrongValueException {
				try {
					new SimpleDateFormat(value.toString());
				} catch (Exception ee) {
					throw new WrongValueException("Invalid date format");
				}
			}
		});
		new Label("HH:mm").setParent(hb);
		
		Hbox buttonBox = new Hbox();
		buttonBox.setParent(vb);
		Button okB = new Button("OK");
		Button cancelB = new Button("Cancel");
		okB.setParent(buttonBox);
		cancelB.setParent(buttonBox);
		cancelB.addForward("onClick", w, "onClose");
		// Only OK sets the "text" attribute; Cancel forwards to onClose, which leaves it null and
		// skips the paste.
		okB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				w.setAttribute("text", tb.getValue());
				w.detach();
			}
		});
		w.setPage(SpreadsheetPanel.this.getPage());
		ZKUtils.doModal(w);
		if(w.getAttribute("text") != null) {
			//lets paste it into the spreadsheet
			DateFormat df = new SimpleDateFormat(formatTB.getText());
			String pasteText = (String) w.getAttribute("text");
			// Pasting starts at the top-left cell of the current selection; each line fills one
			// row and each part fills the next column.
			Range range = Ranges.range(getSelectedSheet(), getSelection());
			StringReader sr = new StringReader(pasteText);
			List<String> lines = IOUtils.readLines(sr);
			int row = range.getRow();
			for(String line : lines) {
				// The character class splits on tab, '|' or ',', so "1,2\t3" fills three cells.
				String[] parts = line.split("[\\t|,]");
				int col = range.getColumn();
				for(String part : parts) {
					modified = true;
					Range cellRange = Ranges.range(getSelectedSheet(), row, col);
					Date d;
					if(part == null)
						cellRange.setCellValue((String) null);
					else {
						// Each part is tried first as a number, then as a date with the chosen
						// pattern, and otherwise stored as plain text.
						try {
							cellRange.setCellValue(Double.parseDouble(part));
						} catch (NumberFormatException nfe) {
							//ok, lets try a date
							try {
								d = SpreadsheetUtils.readDate(df, part);
								cellRange.setCellValue(d);
								CellOperationUtil.applyDataFormat(cellRange, "m/d/yyyy hh:mm");
							} catch (Exception e) {
								cellRange.setCellValue(part);
								// Cells that fall back to plain text get the "###0.00" format.
								CellOperationUtil.applyDataFormat(cellRange, "###0.00");
							}
						}
					}
					// The visible row and column limits grow so that pasted cells beyond them are
					// shown.
					if(col > getMaxVisibleColumns())
						setMaxVisibleColumns(col + 1);
					col += 1;
				}
				if(row > getMaxVisibleRows())
					setMaxVisibleRows(row + 1);
				row += 1;
			}
			// Redraws the whole component after the cells are written.
			invalidate();
		}
	}

	@Override
	public void setSrc(String src) {
		// Loading a new source resets the flag, so a freshly loaded book counts as unmodified.
		super.setSrc(src);
		modified = false;
	}
	
	public void formatColumnAsNumeric(int col) {
		// Numeric formatting reuses the date helper with the format "###0.00".
		formatColumnAsDate(col, "###0.00");
	}
	
	public void formatColumnAsDate(int col, String format) {
		Sheet sheet = getSelectedSheet();
		// The range covers the sheet's first to last used row in that column, and it is then
		// widened to the whole column before the format is applied.
		Range range = Ranges.range(sheet, sheet.getFirstRow(), col, sheet.getLastRow(), col);
		Range columnRange = range.toColumnRange();
		CellOperationUtil.applyDataFormat(columnRange,format);
	}
}
