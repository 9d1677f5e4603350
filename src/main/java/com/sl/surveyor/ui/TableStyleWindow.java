/*
 * Lets a user edit the global table styling (header, summary, category-name and banded-row
 * colours, content text colour, fonts, and number and date formats) and shows a live HTML preview.
 * On open, doAfterCompose fills the widgets by evaluating the existing style scripts from the
 * application properties through buildStyleFromScript. Every widget event calls updatePreview,
 * which turns the widget state into script text via buildScriptsFromWidgets and renders a sample
 * table. Apply and OK write that same script text back into the five global style properties;
 * Cancel and OK also call onClick$exitMI on the superclass.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TableStyle;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.zkoss.util.media.AMedia;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zkex.zul.Colorbox;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Iframe;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Textbox;

public class TableStyleWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(TableStyleWindow.class.getName()); 
		
	/**
	 * Fallback colours for each section, used when the matching property script sets no colour;
	 * initDefaultColors may overwrite them per window instance before the widgets are filled.
	 */
	private String HEADER_BG_DEFAULT = "#000000";
	private String HEADER_FG_DEFAULT = "#ffffff";
	private String SUMMARY_BG_DEFAULT = "#000000";
	private String SUMMARY_FG_DEFAULT = "#ffffff";
	private String CATEGORY_NAME_BG_DEFAULT = "#000000";
	private String CATEGORY_NAME_FG_DEFAULT = "#ffffff";
	private String ODD_ROW_BG_DEFAULT = "#ffffff";
	private String EVEN_ROW_BG_DEFAULT = "#ffffff";
	
	/**
	 * Each check box turns one style section on or off; buildScriptsFromWidgets emits script only
	 * for sections whose box is checked, and the paired colour or size widgets hold the values to
	 * emit.
	 */
	Checkbox headingsCheck;
	Checkbox summaryCheck;
	Checkbox rowBandingCheck;
	Checkbox categoryNameCheck;
	Checkbox contentTextCheck;
	Checkbox fontFamilyCheck;
	Checkbox fontSizeCheck;
	Checkbox headingFontSizeCheck;

	Colorbox headerBgCB;
	Colorbox headerTextCB;
	Colorbox contentTextCB;
	Colorbox band1CB;
	Colorbox band2CB;
	Colorbox summaryBgCB;
	Colorbox summaryTextCB;
	Colorbox categoryRowBgCB;
	Colorbox categoryRowTextCB;
	Combobox fontFamilyCB;
	Intbox fontSizeIB;
	Intbox headingFontSizeIB;
	
	/**
	 * Free-text pattern fields whose constraints, set in doAfterCompose, only accept strings that
	 * SimpleDateFormat or DecimalFormat can parse.
	 */
	private Textbox numberFormatTB;
	private Textbox dateFormatTB;
	private Checkbox numberFormatCheck;
	private Checkbox dateFormatCheck;
	
	Iframe previewHtml;
	
	/**
	 * Every handler below just re-renders the preview, so it follows each edit; ZK raises onChange
	 * when a changed value is committed and onOK when Enter is pressed.
	 */
	public void onChange$headerBgCB(Event ev) {
		updatePreview();
	}
	
	public void onChange$headerTextCB(Event ev) {
		updatePreview();
	}
	
	public void onChange$contentTextCB(Event ev) {
		updatePreview();
	}

	public void onChange$band1CB(Event ev) {
		updatePreview();
	}
	
	public void onChange$band2CB(Event ev) {
		updatePreview();
	}
	
	public void onChange$summaryBgCB(Event ev) {
		updatePreview();
	}
	
	public void onChange$summaryTextCB(Event ev) {
		updatePreview();
	}
	
	public void onCheck$headingsCheck(Event ev) {
		updatePreview();
	}
	
	public void onCheck$summaryCheck(Event ev) {
		updatePreview();
	}
	
	public void onCheck$rowBandingCheck(Event ev) {
		updatePreview();
	}
	
	public void onCheck$categoryNameCheck(Event ev) {
		updatePreview();
	}
	
	public void onCheck$contentTextCheck(Event ev) {
		updatePreview();
	}
	
	public void onCheck$numberFormatCheck(Event ev) {
		updatePreview();
	}
	
	public void onCheck$dateFormatCheck(Event ev) {
		updatePreview();
	}
	
	public void onChange$numberFormatTB(Event ev) {
		updatePreview();
	}
	
	/**
	 * Routed through the OK handler so a committed change and Enter both refresh the preview the
	 * same way.
	 */
	public void onChange$dateFormatTB(Event ev) {
		onOK$dateFormatTB(ev);
	}
	
	public void onOK$numberFormatTB(Event ev) {
		updatePreview();
	}
	
	public void onOK$dateFormatTB(Event ev) {
		updatePreview();
	}

	public void onOK$fontSizeIB(Event ev) {
		updatePreview();
	}
	
	public void onOK$headingFontSizeIB(Event ev) {
		updatePreview();
	}
	
	public void onOK$fontFamilyCB(Event ev) {
		updatePreview();
	}
	
	public void onChange$fontSizeIB(Event ev) {
		updatePreview();
	}

	public void onChange$fontFamilyCB(Event ev) {
		updatePreview();
	}
	
	public void onCheck$fontFamilyCheck(Event ev) {
		updatePreview();
	}
	
	public void onCheck$fontSizeCheck(Event ev) {
		updatePreview();
	}
	
	public void onCheck$headingFontSizeCheck(Event ev) {
		updatePreview();
	}
	
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		
		// Checked before any widget is filled, so the window is gated on the edit-views privilege.
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);
		
		// Must run before the setFgBgColors calls, because those calls receive the default fields
		// by value and would otherwise get the hard-coded colours.
		initDefaultColors();

		String contentFg = null;
		String numberFormat = null;
		String dateFormat = null;
		String fontSize = null;
		String fontFamily = null;
		
		
		// set default values
		setFgBgColors("global.header.style.script", headerBgCB, HEADER_BG_DEFAULT, headerTextCB, HEADER_FG_DEFAULT, headingsCheck);
		// Each call colours its two boxes and checks the section box only when the stored script
		// mentions bgColor or fgColor.
		setFgBgColors("global.summary.style.script", summaryBgCB, SUMMARY_BG_DEFAULT, summaryTextCB, SUMMARY_FG_DEFAULT, summaryCheck);
		setFgBgColors("global.category.name.style.script", categoryRowBgCB, CATEGORY_NAME_BG_DEFAULT, categoryRowTextCB, CATEGORY_NAME_FG_DEFAULT, categoryNameCheck);
		setBandingColors();
		setHeaderFont();
		
		// The table script holds content colour, formats and font settings; a null property yields
		// a style built from empty bindings.
		TableStyle globalStyle = buildStyleFromScript(App.getGroovyEngine(),
				App.getProperties().getProperty("global.table.style.script"), null);
		contentFg = globalStyle.getFgColor();
		numberFormat = globalStyle.getNumberFormat();
		dateFormat = globalStyle.getDateFormat();
		fontSize = globalStyle.getFontSize();
		fontFamily = globalStyle.getFontFamily();
			
		// Black text and a 0.00 number format count as unset, so the box stays unchecked for them,
		// as it does for a null value.
		if(contentFg != null && !contentFg.equals("#000000")) {
			contentTextCheck.setChecked(true);
			contentTextCB.setColor(contentFg);
			contentTextCB.setDisabled(false);
		}

		if(numberFormat != null && !numberFormat.equals("0.00")) {
			numberFormatCheck.setChecked(true);
			numberFormatTB.setText(numberFormat);
		}
		
		if(!StringUtils.isEmpty(dateFormat)) {
			dateFormatCheck.setChecked(true);
			dateFormatTB.setText(dateFormat);
		}

		if(fontSize != null) {
			try {
				// A stored value such as "14px" becomes 14; a value like "abc" is logged and
				// leaves the box unchecked.
				fontSizeIB.setValue(Integer.parseInt(fontSize.replaceAll("px", "")));
				fontSizeCheck.setChecked(true);
			} catch (NumberFormatException e) {
				logger.warn("font size has invalid value: '" + fontSize + "'", e);
			}
		}
		
		if(!StringUtils.isEmpty(fontFamily)) {
			fontFamilyCheck.setChecked(true);
			fontFamilyCB.setValue(fontFamily);
		}
	
	
		// setup validation constraints
		
		Constraint noEmptyNoApostrophe = new Constraint() {
			@Override
			public void validate(Component comp, Object value) throws WrongValueException {
				// Only apostrophes are rejected, because the font family is placed inside single
				// quotes in the generated script, where an apostrophe would end the string early.
				String str = value.toString().trim();
				if(str.contains("'")) throw new WrongValueException(comp, "Apostrophes are not valid within this field");			
			}						
		};					

		dateFormatTB.setConstraint(new Constraint() {
			@Override
			public void validate(Component comp, Object value) throws WrongValueException {
				// Only pattern letters and listed punctuation pass; the apostrophe is not listed,
				// so quoted literals are refused. The format call then exercises the pattern on
				// the current date, and any exception message becomes the validation error.
				new CharConstraint("GyMdhHmsSEDFwWakKz :,=+|-_/.<>[](){}").validate(comp, value);
				
				try {
					DateFormat df = new SimpleDateFormat((String) value);
					df.format(new Date()); // test it
				} catch(Exception e) {
					throw new WrongValueException(comp, e.getMessage());
				}				
			}					
		});		
		
		numberFormatTB.setConstraint(new Constraint() {
			@Override
			public void validate(Component comp, Object value) throws WrongValueException {
				// The allowed set is the pattern symbols plus the default-locale currency symbol;
				// constructing a DecimalFormat then rejects malformed patterns by throwing.
				new CharConstraint("0#.,E;-%?X+" + new DecimalFormat("").getCurrency().getSymbol()).validate(comp, value);

				try {
					new DecimalFormat((String) value);
				} catch(Exception e) {
					throw new WrongValueException(comp, e.getMessage());
				}				
			}					
		});	
		
		fontSizeIB.setConstraint(new Constraint() {
			@Override
			public void validate(Component comp, Object value) throws WrongValueException {
				// The range check applies only while font size is enabled, and an empty box (null)
				// always passes; 6 and 72 themselves are accepted.
				if(fontSizeCheck.isChecked()) {
					Integer size = (Integer) value;
					if(size != null && (size < 6 || size > 72)) throw new WrongValueException(comp, "Valid range is between 6 and 72");
				}
			}					
		});			
		
		fontFamilyCB.setConstraint(noEmptyNoApostrophe);
		
		updatePreview();
	}
	
	// rejects any character that is not in the given set of valid characters
	class CharConstraint implements Constraint {
		/**
		 * One-character strings, so contains can test each character of the input; an empty input
		 * has no characters and passes.
		 */
		List<String> chars = new ArrayList<String>();
		
		public CharConstraint(String validChars) {
			for(int i=0; i<validChars.length(); i++) {
				chars.add(validChars.substring(i, i+1));
			}
		}

		@Override
		public void validate(Component comp, Object value) throws WrongValueException {
			// Surrounding whitespace is trimmed before checking, so leading or trailing spaces
			// never count as invalid characters.
			String format = value.toString().trim();
			for(int i=0; i<format.length(); i++) {
				String ch = format.substring(i, i+1);
				if(!chars.contains(ch)) throw new WrongValueException(comp, ch + " is not a valid character");
			}
		}
		
	}
	
	// Piece together selections and update HTML preview
	private void updatePreview() {
		TableData previewTable = new TableData("", false);
		// Starts at midnight yesterday; each loop pass adds an hour first, so the ten rows run
		// from 01:00 to 10:00.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		
		previewTable.addColumn("Date", Date.class);
		previewTable.addColumn("Double", Double.class);
		previewTable.addColumn("Integer", Integer.class);
		
		for(int i=0; i<10; i++) {
			cal.add(Calendar.HOUR_OF_DAY, 1);
			// The Double column grows as the cube of i times 700.37, for example 5602.96 at i=2,
			// so the number format is seen on small and large values.
			previewTable.addRow(Arrays.<Serializable>asList(cal.getTime(), i * i * i * 700.37, i));
		}
		// add a summary row
		previewTable.addRow(Arrays.<Number>asList(null, 32768.06, 12));
		previewTable.setColumnSummary(true);

		StyleScripts s = buildScriptsFromWidgets();
		
		// With ten data rows plus this one the row count is 11, so the guard reads "if(row==10) ";
		// the summary script wraps its two assignments in "if(true) { }" so the guard covers both,
		// not just the first.
		previewTable.addCellStyleScript("if(row==" + (previewTable.getRowCount()-1) + ") " + s.summaryScript);
		previewTable.addTableStyleScript(s.tableScript);
		previewTable.addHeaderStyleScript(s.headerScript);
		previewTable.addRowStyleScript(s.rowScript);
		
		// These null assignments are appended after the widget scripts, so each unchecked option
		// is explicitly null in the preview's table or header style.
		if(!dateFormatCheck.isChecked()) previewTable.addTableStyleScript("dateFormat=null");
		if(!numberFormatCheck.isChecked()) previewTable.addTableStyleScript("numberFormat=null");
		if(!fontSizeCheck.isChecked()) previewTable.addTableStyleScript("fontSize=null");
		if(!headingFontSizeCheck.isChecked()) previewTable.addHeaderStyleScript("fontSize=null");
		if(!fontFamilyCheck.isChecked()) previewTable.addTableStyleScript("fontFamily=null");
		previewTable.addTableStyleScript("width='100%'");
		
		
		try {
			String html = "<style>\n";
			// style.css is included only when the configured flag is set; user.css is added
			// whenever it exists, so its rules follow style.css.
			if(App.getConfig().getViewApplyStyleCSS()) html += FileUtils.loadFromFile(new File(App.getWebRoot(),"style.css")) + "\n";
			File userCss = new File(App.getWebRoot(), "user.css");
			if(userCss.exists())
				html += FileUtils.loadFromFile(userCss);
			html += "\n</style>\n" + previewTable.toString();
			
			previewHtml.setContent(new AMedia("", "html", "text/html", html));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Evaluates each stored script once to take its colours as the new defaults; fields stay at
	 * their hard-coded values when a property is empty.
	 */
	private void initDefaultColors() {
		ScriptEngine engine = App.getGroovyEngine();
		String script = App.getConfig().getApplicationProps().getProperty("global.header.style.script");
		
		if(!StringUtils.isEmpty(script)) {
			TableStyle ts = buildStyleFromScript(engine, script, null);
			HEADER_FG_DEFAULT = ts.getFgColor();
			HEADER_BG_DEFAULT = ts.getBgColor();
		}
		
		script = App.getConfig().getApplicationProps().getProperty("global.summary.style.script");
		
		if(!StringUtils.isEmpty(script)) {
			TableStyle ts = buildStyleFromScript(engine, script, null);
			SUMMARY_FG_DEFAULT = ts.getFgColor();
			SUMMARY_BG_DEFAULT = ts.getBgColor();
		}
		
		script = App.getConfig().getApplicationProps().getProperty("global.category.name.style.script");
		
		if(!StringUtils.isEmpty(script)) {
			TableStyle ts = buildStyleFromScript(engine, script, null);
			CATEGORY_NAME_FG_DEFAULT = ts.getFgColor();
			CATEGORY_NAME_BG_DEFAULT = ts.getBgColor();
		}
		
		script = App.getConfig().getApplicationProps().getProperty("global.row.style.script");

		if(!StringUtils.isEmpty(script)) {
			Map<String, Object> vars = new HashMap<String, Object>();
			
			// The row script picks its colour from the row variable, so it is run with row 0 and
			// row 1 to recover the even and odd colours.
			vars.put("row", 0);
			EVEN_ROW_BG_DEFAULT = buildStyleFromScript(engine, script, vars).getBgColor();
			vars.put("row", 1);
			ODD_ROW_BG_DEFAULT = buildStyleFromScript(engine, script, vars).getBgColor();
		}
	}
	
	private void setFgBgColors(String scriptProp, Colorbox bgCB, String bgDefault, Colorbox fgCB, String fgDefault, Checkbox checkbox) throws ScriptException {
		String fg = null, bg = null;
		String script = App.getProperties().getProperty(scriptProp);
		TableStyle ts;
		
		// A script that sets only other properties, such as a header fontSize, leaves the section
		// unchecked and shows the default colours.
		if(!StringUtils.isEmpty(script) && (script.contains("bgColor")||script.contains("fgColor"))) {
			ts = buildStyleFromScript(App.getGroovyEngine(), script, null);
			fg = ts.getFgColor();
			bg = ts.getBgColor();
			checkbox.setChecked(true);
		} else {
			fg = fgDefault;
			bg = bgDefault;
		}
					
		fgCB.setColor(fg);
		bgCB.setColor(bg);
	}
	
	private TableStyle buildStyleFromScript(ScriptEngine engine, String script, Map<String, Object> vars) {
		// Fresh bindings on each call keep values from one script out of the next; the vars are
		// copied in so the script can read them.
		Bindings bindings = engine.createBindings();
		if(vars != null) {
			bindings.putAll(vars);
		}

		try {
			// A failing script is logged and the style is still built from whatever bindings it
			// left, so callers always get a TableStyle; a null script yields only the vars.
			if(script != null) engine.eval(script, bindings);
		}
		catch(ScriptException e) {
			logger.error("Error executing table-style script: " + e.getMessage());
			logger.debug(e);
		}
			
		TableStyle ts = new TableStyle();
		ts.setFromMap(bindings);		
		return ts;
	}
	
	private void setBandingColors() throws ScriptException {
		String evenColor = null, oddColor = null;
		String script = App.getProperties().getProperty("global.row.style.script");
	
		if(StringUtils.isEmpty(script)) {
			evenColor = EVEN_ROW_BG_DEFAULT;
			oddColor = ODD_ROW_BG_DEFAULT;
		} else {
			ScriptEngine engine = App.getGroovyEngine();
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("row", 0);
			evenColor = buildStyleFromScript(engine, script, vars).getBgColor();
			vars.put("row", 1);
			oddColor = buildStyleFromScript(engine, script, vars).getBgColor();
			// Banding counts as enabled whenever any row script exists, even one that sets no
			// colour.
			rowBandingCheck.setChecked(true);
		}
		
		band1CB.setColor(evenColor);
		band2CB.setColor(oddColor);
	}
	
	/**
	 * The heading font size is read from the header script, the same property that supplies the
	 * header colours.
	 */
	private void setHeaderFont() throws ScriptException {
		ScriptEngine engine = App.getGroovyEngine();
		String headingFontSize = null;
		String script = App.getProperties().getProperty("global.header.style.script");

		if(!StringUtils.isEmpty(script)) {
			TableStyle ts = buildStyleFromScript(engine, script, null);
			headingFontSize = ts.getFontSize();
		}
	
		if(headingFontSize != null) {
			try {
				headingFontSizeIB.setValue(Integer.parseInt(headingFontSize.replaceAll("px", "")));
				headingFontSizeCheck.setChecked(true);
			} catch (NumberFormatException e) {
				logger.warn("heading font size has invalid value: '" + headingFontSize + "'", e);
			}
		}
	}
	
	public void onClick$cancelB(Event ev) throws InterruptedException {
		super.onClick$exitMI(null);
	}

	/**
	 * Writes all five scripts whether or not the preview was refreshed; unchecked sections are
	 * stored as empty strings, which later reads treat as unset.
	 */
	public void onClick$applyB(Event ev) throws InterruptedException {
		Config c = App.getConfig();
		StyleScripts scripts = buildScriptsFromWidgets();
		
		c.setPropValue("global.header.style.script", scripts.headerScript);
		c.setPropValue("global.summary.style.script", scripts.summaryScript);
		c.setPropValue("global.row.style.script", scripts.rowScript);
		c.setPropValue("global.table.style.script", scripts.tableScript);
		c.setPropValue("global.category.name.style.script", scripts.categoryScript);
	}		
	
	/**
	 * Holds one script string per style property; all start empty so the += appends in
	 * buildScriptsFromWidgets never begin from null.
	 */
	private class StyleScripts {
		private StyleScripts() {
			tableScript = headerScript = rowScript = summaryScript = categoryScript = "";
		}
		
		String tableScript;
		String headerScript;
		String rowScript;
		String summaryScript;
		String categoryScript;
		
	}
	
	/**
	 * Builds Groovy-style assignments such as "fgColor='#333333'; fontSize='12px';"; updatePreview
	 * and onClick$applyB both use this one method, so the preview matches what gets saved.
	 */
	private StyleScripts buildScriptsFromWidgets() {
		StyleScripts ret = new StyleScripts();
		
		if(contentTextCheck.isChecked()) ret.tableScript = "fgColor='" + contentTextCB.getColor() + "'; ";
		if(fontSizeCheck.isChecked() && fontSizeIB.getValue() != null) 
			ret.tableScript += "fontSize='" + fontSizeIB.getValue() + "px'; ";
		if(fontFamilyCheck.isChecked() && !StringUtils.isEmpty(fontFamilyCB.getValue())) 
			ret.tableScript += "fontFamily='" + fontFamilyCB.getValue() + "'; ";
		
		// Even rows take band1 and odd rows band2, which matches the row 0 and row 1 evaluation in
		// setBandingColors.
		if(rowBandingCheck.isChecked()) ret.rowScript = "bgColor=(row % 2 == 0 ?" 
				+ "'" + band1CB.getColor() + "' : '" + band2CB.getColor() + "')";
	
		if(headingsCheck.isChecked()) ret.headerScript = buildFgBgScripts(headerBgCB.getColor(), headerTextCB.getColor());
		
		// Appended even when the headings box is unchecked, in which case the header script holds
		// only the font size.
		if(headingFontSizeCheck.isChecked() && headingFontSizeIB.getValue() != null) 
			ret.headerScript += "fontSize='" + headingFontSizeIB.getValue() + "px';" ;
		
		if(summaryCheck.isChecked()) ret.summaryScript = "if(true) { " + 
				buildFgBgScripts(summaryBgCB.getColor(), summaryTextCB.getColor()) + " }";
		
		if(categoryNameCheck.isChecked()) ret.categoryScript = "if(true) { " + 
				buildFgBgScripts(categoryRowBgCB.getColor(), categoryRowTextCB.getColor()) + " }";
		
		if(numberFormatCheck.isChecked()) ret.tableScript += "numberFormat='" + numberFormatTB.getValue() + "'; ";
		if(dateFormatCheck.isChecked() && !StringUtils.isEmpty(dateFormatTB.getValue())) 
			ret.tableScript += "dateFormat='" + dateFormatTB.getValue() + "'; ";
		// Trailing spaces from the appended fragments are trimmed off the table script.
		ret.tableScript = ret.tableScript.trim();
		
		return ret;
	}
	
	private String buildFgBgScripts(String bgColor, String fgColor) {
		return "bgColor='" + bgColor  + "'; fgColor='" + fgColor + "';";
	}
	
	/**
	 * Saves first through the Apply path, then closes via onClick$exitMI.
	 */
	public void onClick$okB(Event ev) throws InterruptedException {
		onClick$applyB(ev);
		super.onClick$exitMI(null);
	}
}
