/*
 * Static helpers for null-safe checks, enum names, range strings, column sort specifications and a
 * default page size taken from the locale. The range and sort parsers work on typed text and skip
 * or shorten what they cannot read rather than fail, except that splitRange needs a non-null
 * string.
 */
package com.sl.util;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.sl.util.data.ColumnSortItem;

/**
 * Small general helpers.
 */
public final class Utils {

	/** Separator between the two ends of a range, e.g. "10..20" or "21/03/01..21/03/05". */
	public static final String RANGE_SEPARATOR = "..";

	/** US Letter in points (1/72 inch). */
	private static final Dimension LETTER = new Dimension(612, 792);
	/** ISO A4 in points (1/72 inch). */
	private static final Dimension A4 = new Dimension(595, 842);

	/**
	 * No instances are made; every member is static.
	 */
	private Utils() {
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return c != null && !c.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	/**
	 * The names of the given enum constants, in their declaration order.
	 */
	public static <E extends Enum<E>> Set<String> enumToNames(EnumSet<E> set) {
		// LinkedHashSet keeps the EnumSet's iteration order, which is declaration order.
		Set<String> names = new LinkedHashSet<String>();
		for (E e : set) {
			names.add(e.name());
		}
		return names;
	}

	/**
	 * True when the string holds a range ("from..to", "from.." or "..to").
	 */
	public static boolean includesRange(String s) {
		return s != null && s.contains(RANGE_SEPARATOR);
	}

	/**
	 * Splits "from..to" (or "from,to") into its two ends, trimmed. A single value, or "from..",
	 * gives one element.
	 */
	public static String[] splitRange(String s) {
		String sep = RANGE_SEPARATOR;
		// The ".." separator wins over a comma, so "1..2,3" splits into "1" and "2,3".
		int pos = s.indexOf(sep);
		if (pos < 0) {
			sep = ",";
			pos = s.indexOf(sep);
		}
		// With neither separator the whole trimmed string is the only element, so " 7 " gives
		// {"7"}.
		if (pos < 0)
			return new String[] { s.trim() };
		String from = s.substring(0, pos).trim();
		String to = s.substring(pos + sep.length()).trim();
		// "10.." gives {"10"}, while "..20" keeps an empty first element and gives {"", "20"}.
		if (to.isEmpty())
			return new String[] { from };
		return new String[] { from, to };
	}

	/**
	 * Parses a sort specification such as "0a,2d": comma separated column numbers, counted from 0
	 * as in the table form of every data type (the same spec sorts a category data set or a
	 * series by its table columns), each followed by an optional 'a' (ascending, the default) or
	 * 'd' (descending). Columns outside the table are skipped. An empty specification sorts on
	 * every column ascending.
	 */
	public static List<ColumnSortItem> getSortOrder(String colstr, int numColumns) {
		List<ColumnSortItem> ret = new ArrayList<ColumnSortItem>();
		// Only a blank specification selects all columns. A non-blank one whose items are all
		// unreadable gives an empty list, and with numColumns 0 the list is empty either way.
		if (colstr == null || colstr.trim().isEmpty()) {
			for (int i = 0; i < numColumns; i++)
				ret.add(new ColumnSortItem(i, ColumnSortItem.ASCENDING));
			return ret;
		}
		for (String item : colstr.split(",")) {
			item = item.trim();
			if (item.isEmpty())
				continue;
			int order = ColumnSortItem.ASCENDING;
			// The suffix is read without regard to case, so "3D" sorts column 3 descending. A lone
			// "d" leaves an empty item that fails to parse and is skipped.
			char last = Character.toLowerCase(item.charAt(item.length() - 1));
			if (last == 'a' || last == 'd') {
				order = last == 'd' ? ColumnSortItem.DESCENDING : ColumnSortItem.ASCENDING;
				item = item.substring(0, item.length() - 1).trim();
			}
			int col;
			try {
				col = Integer.parseInt(item);
			} catch (NumberFormatException e) {
				continue;
			}
			// Negative or too-large column numbers are dropped silently. With three columns,
			// "0a,2d" gives column 0 ascending, then column 2 descending, in the order written.
			if (col >= 0 && col < numColumns)
				ret.add(new ColumnSortItem(col, order));
		}
		return ret;
	}

	/**
	 * The page size for this machine's locale, in points: US Letter in the US, Canada and Mexico,
	 * A4 elsewhere.
	 */
	public static Dimension getDefaultPageDimensions() {
		String country = Locale.getDefault().getCountry();
		if ("US".equals(country) || "CA".equals(country) || "MX".equals(country))
			return new Dimension(LETTER);
		return new Dimension(A4);
	}
}
