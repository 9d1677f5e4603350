// Stand-in for the sort-order parsing of the patched JFreeChart 1.0.x this code was built against (no such release
// is served; see DefaultCategoryDataset and XYSeriesSort). A spec such as "1D" or "0a,2d" lists table columns, each
// followed by a/A (ascending, the default) or d/D (descending). Column 0 is the key (row key, or x), columns 1..n the
// values.
package org.jfree.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SortSpec {
    private static final Pattern ITEM = Pattern.compile("(\\d+)\\s*([aAdD]?)");

    private SortSpec() {
    }

    /**
     * A comparator of keys that follows the spec; column(key, index) gives a key's value in table column index.
     */
    public static <K> Comparator<K> comparator(String spec, BiFunction<K, Integer, Object> column) {
        List<Comparator<K>> parts = new ArrayList<>();
        Matcher m = ITEM.matcher(spec == null ? "" : spec);
        // Text between items is skipped, so "0a,2d", "0a 2d" and "0a2d" give the same order; a
        // null or empty spec matches nothing, so the comparator leaves every pair equal.
        while (m.find()) {
            final int col = Integer.parseInt(m.group(1));
            Comparator<K> c = (k1, k2) -> compare(column.apply(k1, col), column.apply(k2, col));
            parts.add(m.group(2).equalsIgnoreCase("d") ? c.reversed() : c);
        }
        return (k1, k2) -> {
            for (Comparator<K> c : parts) {
                int r = c.compare(k1, k2);
                if (r != 0)
                    return r;
            }
            return 0;
        };
    }

    /** Nulls first; numbers by value; other comparables by compareTo, else by their text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object o1, Object o2) {
        if (o1 == null || o2 == null)
            return o1 == null ? (o2 == null ? 0 : -1) : 1;
        if (o1 instanceof Number && o2 instanceof Number)
            return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
        if (o1 instanceof Comparable && o1.getClass().isInstance(o2))
            return ((Comparable) o1).compareTo(o2);
        return o1.toString().compareTo(o2.toString());
    }
}
