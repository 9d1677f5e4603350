package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.HtmlRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Array Basic Serializable java object which stores and processes a list of named {@link Data} elements.
 * 
 * @see Series
 * @see CategoryData
 * @see Html
 * @see TableData
 */
public class Array extends Data
{
    private static final long serialVersionUID = 1L;

    /**
     * Elements in insertion order. getItems exposes a read-only view, so changes go through
     * addItem, addItems, removeItem, clear and removeEmpties.
     */
    protected List<Data> items;

    /**
     * Initializes a new, empty array.
     * 
     * @param name of the array
     */
    public Array(String name)
    {
        super(name);
        items = new ArrayList<Data>();
    }

    /**
     * Will clone the array.
     * 
     * @param other an array.
     */
    public Array(Array other)
    {
        super(other);
        items = new ArrayList<Data>();
        // Each element is copied through its own copy(), so the clone holds no element objects of
        // the source.
        for (Data otherData : other.getItems())
        {
            Data newData = otherData.copy();
            items.add(newData);

        }
    }

    @Override
    public Data copy()
    {
        return new Array(this);
    }

    /**
     * Shallow array with the same type of this array and name but no items.
     */
    @SuppressWarnings("rawtypes")
    public Array newInstance()
    {
        // Subclasses override this so that collapse() keeps the concrete array type of the first
        // element.
        return new Array(getName());
    }

    /**
     * Collapse merges the items of the contained arrays into a single array of the first element's type. <br>
     * This can be done when all elements in this array are of the same class.
     * 
     * @return A new array with the items of all contained arrays, or this array if the elements aren't arrays.
     * @throws Exception if the elements aren't of a common type.
     */
    public Array collapse() throws Exception
    {
        if (commonElementTypes())
        {
            // Common types were checked above, so if the first element is an Array, every element
            // has that same class and the cast below holds. An empty array is returned as is.
            if (items.size() > 0 && items.get(0) instanceof Array)
            {
                // The result takes its type from the first element and its attributes from this
                // array. The element items are added by reference, not copied.
                Array result = ((Array) items.get(0)).newInstance();
                result.setAttributes(this);
                for (Data element : items)
                {
                    result.addItems((Array) element);
                }
                return result;
            }
            else
            {
                return this;
            }
        }
        else
        {
            throw new Exception("Cannot Collapse Array, element types are not common.");
        }
    }

    /**
     * Will check if all components in items are the same class.
     * 
     * @return true if they are the same class, false otherwise
     */
    private boolean commonElementTypes()
    {
        // Null, empty and single-element lists count as common. Exact classes are compared, so a
        // subclass and its parent do not match.
        if (items != null && items.size() > 1)
        {
            Class<? extends Data> type = items.get(0).getClass();
            for (Data element : items)
            {
                if (!type.equals(element.getClass()))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collapse contents will take the elements in the array and combine them into a single element. This may not be
     * possible depending on the contents, such as if the elements are of different types. For instance:
     * <ul>
     * <li>Array of {@link SeriesArray} will collapse to a {@link SeriesArray}.</li>
     * <li>Array of {@link Html} or {@link HtmlArray} will collapse to a {@link Html} element.</li>
     * <li>Array of {@link TableData} or {@link TableArray} will collapse to a {@link TableData} element.</li>
     * </ul>
     */
    @Override
    public Data collapseContents()
    {
        // An empty or mixed-type array is returned unchanged, as is one whose first element
        // matches none of the branches.
        if (items.size() > 0 && commonElementTypes())
        {
            Data result;
            Data first = items.get(0);
            if (first instanceof SeriesArray || first instanceof MultiSeriesArray)
            {
                // Every item is collapsed on its own before merging, so nested arrays reduce to
                // one element each. Item styles accumulate on the result.
                result = new SeriesArray(getName());
                for (Data item : items)
                {
                    ((SeriesArray) result).add(item.collapseContents());
                    result.addStyles(item);
                }
            }
            else if (first instanceof CategoryData || first instanceof CategoryArray)
            {
                result = new CategoryData(getName());
                // The cast below requires each item's collapseContents() to return CategoryData;
                // any other type throws ClassCastException.
                for (Data item : items)
                {
                    ((CategoryData) result).add((CategoryData) item.collapseContents());
                    result.addStyles(item);
                }
            }
            else if (first instanceof TableData || first instanceof TableArray)
            {
                result = new TableData(getName());
                for (Data item : items)
                {
                    ((TableData) result).add((TableData) item.collapseContents());
                    result.addStyles(item);
                }
            }
            else if (first instanceof Html || first instanceof HtmlArray)
            {
                result = new Html(getName());
                for (Data item : items)
                {
                    ((Html) result).add((Html) item.collapseContents());
                    result.addStyles(item);
                }
            }
            else
            {
                return this;
            }
            // Attributes are applied after the merge loop, once all item styles have been added.
            result.setAttributes(this);
            return result;
        }
        else
        {
            return this;
        }
    }

    /**
     * hasData
     * 
     * @return true if this contains data.
     */
    @Override
    public boolean hasData()
    {

        // An empty array has no data; one element with data is enough.
        for (Data data : items)
        {
            if (data.hasData())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int size()
    {
        // Sums the elements' own sizes, so nested arrays count their contents; getSize() gives the
        // element count instead. Example: two elements of size 3 and 4 give 7.
        int totalSize = 0;
        for (Data data : items)
        {
            totalSize += data.size();
        }
        return totalSize;
    }

    @Override
    public String toString(ViewLogger vl)
    {
        StringBuffer sb = new StringBuffer();
        for (Data data : items)
        {
            sb.append("<p />\n");
            // The child's styles stay changed after rendering.
            data.setStyles(this); // This allows arrays to define styles for all of the children
            sb.append(HtmlRenderer.render(data, vl));
        }
        return sb.toString();
    }

    /**
     * Array - get items returns the elements in this array.
     * 
     * @return a List of elements.
     */
    public List<Data> getItems()
    {
        // Read-only view over the live list. Later adds and removes show through it, and writes
        // through it throw UnsupportedOperationException.
        return Collections.unmodifiableList(items);
    }

    /**
     * This will add a list of elements.
     * 
     * @param d an array of items.
     */
    public void addItems(Array d)
    {
        // Elements are added by reference, so both arrays then hold the same objects.
        for (Data item : d.getItems())
        {
            items.add(item);
        }
    }

    /**
     * Get the specified {@link Data} element by name. This is the same as {@link #getBy(String)}.
     * 
     * @param name of the {@link Data} element
     * @return {@link Data} element with specified name, or <code>null</code> if it doesn't exist.
     */
    public Data getAt(String name)
    {
        return getBy(name);
    }

    /**
     * Get elements from index, starting at zero.
     * 
     * @param index starting at 0.
     * @return element at index of items.
     */
    public Data getAt(Number index)
    {
        // intValue() truncates, so 1.9 selects index 1. Indexes outside the list throw
        // IndexOutOfBoundsException.
        return items.get(index.intValue());
    }

    /**
     * Get elements from index, starting at zero.
     * <p>
     * Will return null if the index is beyond the last element.
     * 
     * @param index starting at 0.
     * @return element at index of items or null.
     */
    public Data getItem(int index)
    {
        Data ret = null;
        // Only indexes at or past the end map to null; a negative index goes to the list and
        // throws.
        if (index < items.size())
        {
            ret = items.get(index);
        }
        return ret;
    }

    public void addItem(Data d)
    {
        items.add(d);
    }

    /**
     * Default class type, this is being set to Data (allows mixed types).
     * 
     * @return the type of the elements in this array.
     */
    public Class<? extends Data> getItemType()
    {
        return Data.class;
    }

    public boolean removeItem(Data d)
    {
        // Removes the first element equal to d by equals(); returns false if there is none.
        return items.remove(d);
    }

    public void clear()
    {
        items.clear();
    }

    @Override
    public Iterator<Data> iterator()
    {
        return items.iterator();
    }

    /**
     * removed Empties, this will remove all elements that have no data. Will check with hasData().
     */
    public void removeEmpties()
    {
        // Removal goes through the iterator so the list is not modified under an active loop.
        Iterator<Data> it = items.iterator();
        while (it.hasNext())
        {
            if (!it.next().hasData())
                it.remove();
        }
    }

    @Override
    public int getSize()
    {
        return items.size();
    }

    public Grouping groupBy(String propsString)
    {
        // Names are split on commas without trimming, so "a, b" looks up " b". The names are
        // copied into an ArrayList because grouping removes from the list and Arrays.asList cannot
        // shrink.
        List<String> propList = new ArrayList<String>(Arrays.asList(propsString.split(",")));
        return groupByPropertyInt(propList, new ArrayList<>(getItems()));
    }

    private Grouping groupByPropertyInt(List<String> props, List<? extends Data> items)
    {
        // Consumes the first property; the caller's list is modified.
        String prop = props.remove(0);
        Grouping ret = getMap(prop, items);
        if (props.isEmpty())
        {
            return ret;
        }

        for (Map.Entry<Object, Grouping> entry : ret.entrySet())
        {
            List<Series> groupedItems = entry.getValue().getItems();
            // Each group gets its own copy of the remaining properties, since the recursive call
            // removes from it. The flat group is replaced by one nested on the next property.
            entry.setValue(groupByPropertyInt(new ArrayList<String>(props), groupedItems));
        }
        return ret;
    }

    private Grouping getMap(String propName, List<? extends Data> items)
    {
        // TreeMap sorts groups by property value, so all values of one property must be mutually
        // comparable.
        Map<Object, Grouping> ret = new TreeMap<Object, Grouping>();
        for (Data d : items)
        {
            Object propValue = null;
            try
            {
                propValue = d.getNamedProperty(propName);
            }
            catch (Exception e)
            {
            }
            // Elements whose property is null or whose lookup throws are left out of every group.
            if (propValue != null)
            {
                Grouping grouping = ret.get(propValue);
                if (grouping == null)
                {
                    grouping = new Grouping(new ArrayList<Series>());
                    ret.put(propValue, grouping);
                }
                // Only Series elements can be grouped; any other element with a value throws
                // ClassCastException.
                grouping.add((Series) d);
            }
        }
        return new Grouping(ret);
    }

    /**
     * Get array element by Name
     * 
     * @param value name of array element.
     */
    public Data getBy(String value)
    {
        // Matches on the string form of the "name" property; the first match wins.
        for (Data d : items)
        {
            if (d.getNamedProperty("name").toString().equals(value))
            {
                return d;
            }
        }
        return null;
    }

    /**
     * Get the first element whose named property matches the value.
     * 
     * @param propertyName name of the property, case-insensitive.
     * @param value value to match.
     * @return the matching element, or null.
     */
    public Data getBy(String propertyName, String value)
    {
        // Only the property name is normalized; the value comparison is exact and case-sensitive.
        // Elements without the property are skipped.
        String p = propertyName.toLowerCase().trim();

        for (Data d : items)
        {
            Object o = d.getNamedProperty(p);
            if (o != null && o.toString().equals(value))
            {
                return d;
            }
        }
        return null;
    }

    @Override
    public List<Double> getNumbers()
    {
        List<Double> ret = new ArrayList<Double>();
        for (Data item : items)
        {
            ret.addAll(item.getNumbers());
        }
        return ret;
    }

    /**
     * Concat two arrays.
     */
    private static double[] concat(double[] first, double[] second)
    {
        double[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Array - getDates returns all elements in the array a list of Dates.
     * 
     * @return a list of all Dates stored in this array, excluding duplicates.
     */
    @Override
    public SortedSet<Date> getDates()
    {
        SortedSet<Date> dates = null;
        if (items.isEmpty())
        {
            dates = new TreeSet<Date>();
        }
        else
        {
            // The first item's set is used as the accumulator and the other items' dates are added
            // into it. The sorted set drops duplicates.
            dates = items.get(0).getDates();
            for (int i = 1; i < items.size(); i++)
            {
                dates.addAll(items.get(i).getDates());
            }
        }
        return dates;
    }

    /**
     * Array - getDates(String itemName) returns the Dates of all elements in the array; the item name is not used.
     * 
     * @return a list of all Dates stored in this array, excluding duplicates.
     */
    public SortedSet<Date> getDates(String itemName)
    {
        SortedSet<Date> dates = null;
        if (items.isEmpty())
        {
            dates = new TreeSet<Date>();
        }
        else
        {
            dates = items.get(0).getDates();
            for (int i = 1; i < items.size(); i++)
            {
                dates.addAll(items.get(i).getDates());
            }
        }
        return dates;
    }

    /**
     * Array - getIntervals(String itemName) returns the intervals of the elements in the array; the item name is not
     * used.
     * 
     * @return a sorted set of intervals.
     */
    public Set<Number> getIntervals(String itemName)
    {
        // TreeSet needs mutually comparable numbers; mixing Integer and Double intervals, for
        // example, throws ClassCastException.
        SortedSet<Number> ret = new TreeSet<Number>();
        for (int i = 0; i < items.size(); i++)
        {
            ret.addAll(items.get(i).getIntervals());
        }
        return ret;
    }

    public Map<String, Data> getMap()
    {
        // Keyed by name. With duplicate names the later element wins, and element order is not
        // kept.
        Map<String, Data> ret = new HashMap<String, Data>();
        for (Data item : getItems())
        {
            ret.put(item.getName(), item);
        }
        return ret;
    }

    public List<String> getNames()
    {
        List<String> ret = new ArrayList<String>();
        for (Data item : getItems())
        {
            ret.add(item.getName());
        }
        return ret;
    }

    public Set<String> getSeriesNames()
    {
        // LinkedHashSet keeps first-seen order and drops repeated names. A SeriesArray contributes
        // the names of its members rather than its own name.
        Set<String> ret = new LinkedHashSet<String>();
        for (Data d : items)
        {
            if (d instanceof SeriesArray)
            {
                ret.addAll(((SeriesArray) d).getNames());
            }
            else
            {
                ret.add(d.getName());
            }
        }
        return ret;
    }

    @Override
    public void debugContents(int limit)
    {
        ViewLogger.get().debug("#items=" + items.size() + ">>>");
        for (Data item : getItems())
        {
            item.debugInfo();
        }
        ViewLogger.get().debug("<<<");
    }

    @Override
    public TableData toTable()
    {
        TableData ret = new TableData(getName());
        ret.setAttributes(this);
        // Mixed element types give a table with only this array's attributes. Elements whose
        // conversion throws are skipped.
        if (commonElementTypes())
        {
            for (Data element : items)
            {
                try
                {
                    ret.add(element.toTable());
                }
                catch (Exception e)
                {
                }
            }
        }
        return ret;
    }

    public void leftShift(Data data)
    {
        addItem(data);
    }

}
