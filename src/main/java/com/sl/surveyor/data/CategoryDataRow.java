/*
 * Holds one named, read-only row of numbers keyed by column, as built by CategoryData.getRow;
 * values are looked up by column key or by position in the map's iteration order.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * This class represents a row of values from a CategoryData object.
 */
public class CategoryDataRow extends Data
{
    private static final long serialVersionUID = 1L;

    private Map<String, Number> values;

    public CategoryDataRow(String name, Map<String, Number> values)
    {
        super(name);
        // The map is wrapped rather than copied, so later changes to the caller's map still show
        // through.
        this.values = Collections.unmodifiableMap(values);
    }

    public CategoryDataRow(CategoryDataRow row)
    {
        super(row);
        // The values map is unmodifiable, so it can be shared
        this.values = row.values;
    }

    @Override
    public Iterator<Number> iterator()
    {
        return values.values().iterator();
    }

    public Number getAt(String colKey)
    {
        return values.get(colKey);
    }

    public Number getAt(int colnum)
    {
        // -1 selects the last column; for example, with three values it becomes 2.
        if (colnum == -1)
        {
            colnum = values.size() - 1;
        }
        int item = 0;
        // Walks the values in map iteration order, which matches column order for the
        // LinkedHashMap built by getRow; a colnum past the end or below -1 reaches the throw.
        for (Number value : values.values())
        {
            if (item == colnum)
            {
                return value;
            }
            item++;
        }
        throw new IndexOutOfBoundsException("Column " + colnum + " is greater than " + values.size());
    }

    @Override
    public Data copy()
    {
        return new CategoryDataRow(this);
    }

    @Override
    public int size()
    {
        return values.size();
    }

    public Map<String, Number> getValues()
    {
        return values;
    }

    @Override
    public String toString(ViewLogger vl)
    {
        return values.toString();
    }

    @Override
    public TableData toTable()
    {
        return new TableData(getName());
    }

}
