// Stand-in for XYSeries.sort(String) of the patched JFreeChart 1.0.x this code was built against (no such release
// is served; 1.0.19's XYSeries cannot be given the method). See org.jfree.data.SortSpec: column 0 is x, 1 is y.
package org.jfree.data.xy;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.SortSpec;

public final class XYSeriesSort {

    private XYSeriesSort() {
    }

    /**
     * A copy of series with its items in the order the spec gives. The copy does not re-sort by x as items are
     * added, so it keeps that order.
     */
    @SuppressWarnings("unchecked")
    public static XYSeries sort(XYSeries series, String spec) {
        List<XYDataItem> items = new ArrayList<>(series.getItems());
        // A spec index above 1 gives null for every item, so it never changes the order.
        items.sort(SortSpec.<XYDataItem>comparator(spec, (item, i) -> i == 0 ? item.getX() : (i == 1 ? item.getY() : null)));
        XYSeries ret = new XYSeries(series.getKey(), false, series.getAllowDuplicateXValues());
        ret.setDescription(series.getDescription());
        for (XYDataItem item : items) {
            ret.add((XYDataItem) item.clone(), false);
        }
        return ret;
    }
}
