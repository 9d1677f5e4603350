/*
 * Static helpers that find, create, load, save and list Keikai spreadsheet workbooks kept under an
 * "xls" folder in the app home. They also parse date strings and metric strings that carry
 * bracketed units. createNew imports the "empty.xls" template and fills in sample headers and rows
 * for a layout type constant, and createNewFile writes that result to disk through save.
 * getAllSheets and toPath together turn the folder tree into relative paths for a selection list.
 * readDate splits text into a date part, parsed by the given format, and an optional H:M:S part
 * applied on top of it.
 */
package com.sl.surveyor.ui.spreadsheet;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.utils.FileUtils;

import io.keikai.api.CellOperationUtil;
import io.keikai.api.Exporter;
import io.keikai.api.Exporters;
import io.keikai.api.Importers;
import io.keikai.api.Range;
import io.keikai.api.Ranges;
import io.keikai.api.model.Book;
import io.keikai.api.model.Sheet;
import io.keikai.ui.Spreadsheet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class SpreadsheetUtils {

	/**
	 * Excel-style format for value columns, with no thousands grouping and two decimals, so
	 * 16012.99 shows as 16012.99 and 5 shows as 5.00.
	 */
	public static final String NUMBER_FORMAT = "###0.00";

	public static List<File> getFiles() {
		return FileUtils.getFiles(getTopDir());
	}

	public static File getTopDir() {
		return new File(App.getAppHome(), "xls");
	}

	public static File getFile(String filePath) {
		return new File(getTopDir(), filePath);
	}

	/**
	 * A null type returns the template unchanged. Any other type writes a header in row 0 and one
	 * sample data row, except the table layout, which writes two. An unknown non-null type still
	 * gets "TS" in A1 and falls into the final else, which writes a date, 5 and 8 in row 1.
	 */
	public static Spreadsheet createNew(String type) {
		Spreadsheet ss = new Spreadsheet();

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(new File(App.getAppHome(), "empty.xls"));
		}
		catch(FileNotFoundException e) {
		}
		try {
			new Importers();
			Book newBook = Importers.getImporter().imports(fin, "[view private]");
			ss.setBook(newBook);
		}
		catch(IOException e) {
			logger.error("cannot open up the file. " + e.getMessage());
		}

		// Every layout except table uses column A as a timestamp column headed "TS", with the date
		// format and a width of 120.
		if(type != null) {
			Sheet sheet = ss.getBook().getSheetAt(0); // first sheet
			if(!type.equals(TABLE)) {
				Range range = Ranges.range(sheet, 0, 0);
				range.setCellValue("TS");

				Range columnRange = range.toColumnRange();
				CellOperationUtil.applyDataFormat(columnRange, getSpreadsheetDateFormat());
				columnRange.setColumnWidth(120);
			}
			// Value headers start at column B (index i+1). For example, MULTIMETRIC puts "CPU
			// Utilization" in B1 and "IO Rate" in C1, and each of those whole columns gets
			// NUMBER_FORMAT.
			List<String> cols = new ArrayList<String>();
			if(type.equals(MULTISERIES)) {
				cols.add("c:");
				cols.add("d:");
			}
			else if(type.equals(MULTIOBJECT)) {
				cols.add("system1");
				cols.add("system2");
			}
			else if(type.equals(MULTIMETRIC)) {
				cols.add("CPU Utilization");
				cols.add("IO Rate");
			}
			else if(type.equals(SERIES)) {
				cols.add("V");
			}

			for(int i=0; i<cols.size(); i++) {
				Range range = Ranges.range(sheet, 0, i+1);
				range.setCellValue(cols.get(i));

				Range columnRange = range.toColumnRange();
				CellOperationUtil.applyDataFormat(columnRange, NUMBER_FORMAT);
			}

			if(type.equals(TABLE)) {
				// The table layout has no timestamp column. It formats columns B and C as numbers,
				// then fills a 3x3 grid: a Disk/Reads/Writes header and two disk rows.
				Range range = Ranges.range(sheet, 0, 1, 0, 2);
				Range columnRange = range.toColumnRange();
				CellOperationUtil.applyDataFormat(columnRange, NUMBER_FORMAT);

				range = Ranges.range(sheet, 0, 0);
				range.setCellValue("Disk");
				range = Ranges.range(sheet, 0, 1);
				range.setCellValue("Reads");
				range = Ranges.range(sheet, 0, 2);
				range.setCellValue("Writes");
				range = Ranges.range(sheet, 1, 0);
				range.setCellValue("c:");
				range = Ranges.range(sheet, 1, 1);
				range.setCellValue(25.5);
				range = Ranges.range(sheet, 1, 2);
				range.setCellValue(36.36);
				range = Ranges.range(sheet, 2, 0);
				range.setCellValue("d:");
				range = Ranges.range(sheet, 2, 1);
				range.setCellValue(15.87);
				range = Ranges.range(sheet, 2, 2);
				range.setCellValue(16012.99);

			}
			else if(type.equals(SERIES)) {
				// A series has only one value column, so only A2 and B2 are filled.
				Range range = Ranges.range(sheet, 1, 0);
				range.setCellValue(new Date());
				range = Ranges.range(sheet, 1, 1);
				range.setCellValue(5);
			}
			else {
				// The multi-column layouts get a timestamp and two values in row 1, matching their
				// two header columns.
				Range range = Ranges.range(sheet, 1, 0);
				range.setCellValue(new Date());
				range = Ranges.range(sheet, 1, 1);
				range.setCellValue(5);
				range = Ranges.range(sheet, 1, 2);
				range.setCellValue(8);
			}
		}

		return ss;
	}

	/**
	 * Both the default and the month-first branch yield "m/d/yy h:mm", so the result is the same
	 * whatever the locale's short date pattern is.
	 */
	public static String getSpreadsheetDateFormat() {
		String ret = "m/d/yy h:mm";
		DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
		if(df instanceof SimpleDateFormat) {
			SimpleDateFormat sdf = (SimpleDateFormat)df;
			String pattern = sdf.toPattern();
			if(pattern.startsWith("M")) {
				ret = "m/d/yy h:mm";
			}
		}
		return ret;
	}

	public static void createNewFile(File newFile, String type) throws IOException {
		Spreadsheet ss = createNew(type);
		save(ss, newFile);
	}

	/**
	 * filePath is relative to the xls folder. A missing file raises FileNotFoundException carrying
	 * that relative path. Otherwise the component is pointed at the absolute path and invalidated
	 * so it renders again.
	 */
	public static Spreadsheet loadSpreadsheet(String filePath) throws FileNotFoundException {
		File f = getFile(filePath);
		if(!f.exists())
			throw new FileNotFoundException(filePath);

		Spreadsheet ss = new Spreadsheet();
		ss.setSrc(f.getAbsolutePath());
		ss.invalidate();
		return ss;
	}

	/**
	 * Within one folder, files are sorted by name only. Each level runs its subfolders first and
	 * then inserts its own files at index 0, so a folder's files come before everything found
	 * below it. Sibling subfolders end up in reverse visiting order, because each one inserts at
	 * the front. The list passed in is filled and returned.
	 */
	public static List<File> getAllSheets(File dir, List<File> all) {
		List<File> files = new ArrayList<File>();
		for(File f : dir.listFiles()) {
			if(f.isDirectory()) {
				getAllSheets(f, all);
			}
			else {
				files.add(f);
			}
		}

		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
		all.addAll(0, files);

		return all;
	}

	/**
	 * names and values get the same relative path at the same index, so entry i in both refers to
	 * one file. Neither list is cleared first.
	 */
	public static void populateAvailableSpreadsheets(List<String> names, List<Object> values) {
		for(File f : getAllSheets(getTopDir(), new ArrayList<File>())) {
			String path = toPath(f);
			names.add(path);
			values.add(path);
		}
	}

	/**
	 * Builds the path by prepending parent folder names until it reaches the top folder, for
	 * example xls/a/b/c.xls becomes "a/b/c.xls", and the top folder itself gives "". f must lie
	 * inside the top folder, because the loop stops only on a File equal to it.
	 */
	public static String toPath(File f) {
		StringBuilder sb = new StringBuilder(f.getName());
		File topDir = getTopDir();
		if(topDir.equals(f))
			return "";
		f = f.getParentFile();
		while(!f.equals(topDir)) {
			sb.insert(0, f.getName() + "/");
			f = f.getParentFile();
		}
		return sb.toString();
	}

	/**
	 * The stream is closed in finally, so a failed export still releases the file, and the
	 * IOException propagates to the caller. Any existing file at that path is overwritten.
	 */
	public static void save(Spreadsheet ss, File loadedFile) throws IOException {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(loadedFile);
			Exporter exporter = Exporters.getExporter();
			Book book = ss.getBook();
			exporter.export(book, fout);
		}
		finally {
			if(fout != null) {
				fout.close();
			}
		}
	}

	/**
	 * df must be a SimpleDateFormat because of the cast. With pattern "M/d/yy", "3/4/21 13:05:30"
	 * splits into "3/4/21" and "13:05:30". With a three-token pattern such as "d MMM yyyy", "5 Mar
	 * 2021 08:15" splits at the third space.
	 */
	public static Date readDate(DateFormat df, String dateTimeStr) throws ParseException {
		String datePart = null;
		String timePart = null;

		SimpleDateFormat sdf = (SimpleDateFormat)df;
		String datePattern = sdf.toPattern();

		//	The date part spans as many space-separated tokens as the pattern has; the rest is the time.
		String[] patternParts = datePattern.split(" ");
		if(datePattern.contains(" ")) {
			// Starts at the first space and moves one more space for each further pattern token.
			// If the text has too few spaces, the index is -1 and the whole string is treated as
			// the date.
			int timeIndex = dateTimeStr.indexOf(" ");
			for(int i = 1; i<patternParts.length; i++) {
				timeIndex = dateTimeStr.indexOf(" ", timeIndex+1);
			}
			if(timeIndex != -1) {
				datePart = dateTimeStr.substring(0, timeIndex);
				timePart = dateTimeStr.substring(timeIndex+1);
			}
			else
				datePart = dateTimeStr;
		}
		else {
			String[] parts = dateTimeStr.split(" ");
			datePart = parts[0];
			if(parts.length > 1) {
				timePart = parts[1];
			}
		}

		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		if(datePart != null) {
			Date d = df.parse(datePart);
			c.setTime(d);
		}

		// Time parts go on top of the parsed date. The hour sets HOUR_OF_DAY, so "13:05" gives
		// 1:05 PM. Parts that are left out keep the parsed date's values, and a non-numeric part
		// throws NumberFormatException.
		if(timePart != null) {
			String[] timeParts = timePart.split(":");

			if(timeParts.length>0) {
				int hourOfDay = Integer.parseInt(timeParts[0]);
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			}
			if(timeParts.length>1) {
				int mins = Integer.parseInt(timeParts[1]);
				c.set(Calendar.MINUTE, mins);
			}
			if(timeParts.length>2) {
				int mins = Integer.parseInt(timeParts[2]);
				c.set(Calendar.SECOND, mins);
			}
		}

		return c.getTime();
	}
	/**
	 * Drops a "metric=" prefix in any letter case. The text inside the first bracket becomes the
	 * units and the text before it becomes the name, so "metric=CPU[%]" gives CPU with units "%".
	 * "CPU[" gives no units, "CPU[ms" gives units "ms", anything after ']' is dropped, and the
	 * name is not trimmed.
	 */
	public static Metric parseMetric(String metricString) {
		String units = null;
		if(metricString.toLowerCase().startsWith("metric=")) {
			metricString = metricString.substring(7);
		}

		int openBracket = metricString.indexOf('[');
		if(openBracket != -1) {
			if(openBracket == metricString.length()-1) {
				metricString = metricString.substring(0, openBracket);
			}
			else {
				int closeBracket = metricString.indexOf(']', openBracket+1);
				if(closeBracket == -1) {
					units = metricString.substring(openBracket+1);
				}
				else {
					units = metricString.substring(openBracket+1, closeBracket);
				}
				metricString = metricString.substring(0, openBracket);
			}
		}

		Metric ret = new Metric(metricString);
		if(units != null)
			ret.setUnits(units);
		return ret;
	}

	/**
	 * Layout types understood by createNew. They are compared with equals, so letter case matters.
	 */
	public static final String MULTIMETRIC = "multi-metric";
	public static final String MULTIOBJECT = "multi-object";
	public static final String SERIES = "series";
	public static final String MULTISERIES = "multi-series";
	public static final String TABLE = "table";

	private static final Logger logger = Logger.getLogger(SpreadsheetUtils.class);
}
