/*
 * Checks row ordering in CategoryData and point ordering in Series. Rows keep their insertion
 * order until sorted. Sort code "1D" orders them by the first column, descending, and the copy
 * constructor with true gives the rows ordered by name. Series sort "1d" orders points by value,
 * descending, and each value keeps its time.
 */
package com.sl.surveyor.data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CategoryDataTest {

    /** Charts sort category data by name (a row-sorted copy) or by value ("1D": first column, descending). */
    @Test
    public void rowsSortByNameAndByValue() {
        CategoryData cd = new CategoryData("cpu", false);
        cd.add(20.0, "host-b", "busy");
        cd.add(70.0, "host-c", "busy");
        cd.add(40.0, "host-a", "busy");
        assertEquals(Arrays.asList("host-b", "host-c", "host-a"), cd.getRowNames());

        cd.sort("1D");
        // Values 20, 70 and 40 sort descending to 70, 40, 20, which is host-c, host-a, host-b.
        assertEquals(Arrays.asList("host-c", "host-a", "host-b"), cd.getRowNames());
        assertEquals(70.0, cd.getValue(0, 0).doubleValue(), 0);

        // The copy is made from the value-sorted data yet comes out alphabetical, so the name
        // order does not depend on the source's row order.
        assertEquals(Arrays.asList("host-a", "host-b", "host-c"), new CategoryData(cd, true, false).getRowNames());
    }

    /** A table of series values is ordered by value when asked ("1d"), not by time. */
    @Test
    public void seriesSortsByValue() {
        Series s = new Series("cpu");
        s.addOrUpdate(new java.util.Date(1000), 5);
        s.addOrUpdate(new java.util.Date(2000), 9);
        s.addOrUpdate(new java.util.Date(3000), 1);
        s.sort("1d");
        // Points 5, 9 and 1 at 1000, 2000 and 3000 ms sort to 9, 5, 1; the first point's time of
        // 2000 shows that values and times move together.
        assertEquals(9.0, s.getValues().getY(0).doubleValue(), 0);
        assertEquals(1.0, s.getValues().getY(2).doubleValue(), 0);
        assertEquals(2000L, s.getValues().getX(0).longValue());
    }
}
