package com.sl.surveyor.data;

import com.sl.surveyor.App;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.FormatOptions;
import com.sl.surveyor.report.HtmlRenderer;
import com.sl.surveyor.utils.DataUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * CategoryData. Contains categorical data as a table of numeric values addressed by row key and column key, backed by
 * a {@link DefaultCategoryDataset}. Row and column summary flags and row/column sorting can be set.
 */
public class CategoryData extends Data
{
    private static final long serialVersionUID = 1L;
    protected DefaultCategoryDataset data;
    private boolean rowSummary = false;
    private boolean columnSummary = false;
    private boolean rowSort = false;
    private boolean columnSort = false;

    public CategoryData(String name)
    {
        // A CategoryData built from a name alone gets a sorted dataset.
        this(name, true);
    }

    public CategoryData(String name, boolean rowSort, boolean columnSort)
    {
        super(name);
        this.rowSort = rowSort;
        this.columnSort = columnSort;
        this.data = new DefaultCategoryDataset(rowSort, columnSort);
    }

    public CategoryData(String name, boolean sorted)
    {
        super(name);
        data = new DefaultCategoryDataset(sorted);
    }

    /**
     * Instantiates a new CategoryData with the specified values, sorted like the source.
     * 
     * @param cd
     */
    public CategoryData(CategoryData cd)
    {
        // The copy follows the source dataset's sorted setting for rows. Columns are left unsorted
        // through the two-argument constructor.
        this(cd, cd.getCategory().isSorted());
    }

    /**
     * Instantiates a new CategoryData with the specified values.
     * 
     * @param cd
     * @param sorted
     */
    public CategoryData(CategoryData cd, boolean sorted)
    {
        this(cd, sorted, false);
    }

    /**
     * Instantiates a new CategoryData with the specified values.
     * 
     * @param cd
     * @param rowSorted
     * @param columnSorted
     */
    public CategoryData(CategoryData cd, boolean rowSorted, boolean columnSorted)
    {
        super(cd); // Set attributes
        // This constructor and the (name, rowSort, columnSort) constructor record the sort flags.
        // The (name, sorted) constructor leaves them false even when the dataset itself is sorted,
        // and setValues() rebuilds the data from these flags.
        this.rowSort = rowSorted;
        this.columnSort = columnSorted;

        // Set summary attributes
        this.rowSummary = cd.rowSummary;
        this.columnSummary = cd.columnSummary;

        // Deep copy over data to this object w/data
        this.data = new DefaultCategoryDataset(rowSorted, columnSorted);
        DefaultCategoryDataset dcd = cd.getCategory();
        // Every row and column pair is copied, including cells whose value is null.
        for (int i = 0; i < dcd.getRowCount(); i++)
        {
            Comparable<?> rowname = dcd.getRowKey(i);
            for (int j = 0; j < dcd.getColumnCount(); j++)
            {
                this.data.addValue(dcd.getValue(i, j), rowname, dcd.getColumnKey(j));
            }
        }
    }

    /**
     * Copy the CategoryData and set the sorted attribute to the passed value.
     * 
     * @param sorted
     * @return
     */
    public CategoryData copy(boolean sorted)
    {
        return new CategoryData(this, sorted);
    }

    @Override
    public CategoryData copy()
    {
        return new CategoryData(this);
    }

    public DefaultCategoryDataset getCategory()
    {
        return data;
    }

    public CategoryData setRowSummary(boolean s)
    {
        rowSummary = s;
        return this;
    }

    public boolean hasRowSummary()
    {
        return rowSummary;
    }

    public CategoryData setColumnSummary(boolean s)
    {
        columnSummary = s;
        return this;
    }

    public boolean hasColumnSummary()
    {
        return columnSummary;
    }

    public CategoryData set(DefaultCategoryDataset cd)
    {
        data = cd;
        return this;
    }

    @Override
    public int size()
    {
        // Counts cells, empty ones included: 3 rows by 4 columns give 12. A null dataset gives 0.
        return data != null ? data.getRowCount() * data.getColumnCount() : 0;
    }

    public int getRowCount()
    {
        return data.getRowCount();
    }

    public int getColumnCount()
    {
        return data.getColumnCount();
    }

    public int getItemCount()
    {
        return data.getRowCount() * data.getColumnCount();
    }

    @Deprecated
    public int getCount()
    {
        // Returns the row count when there is more than one row, otherwise the column count.
        // Examples: 3x5 gives 3, 1x5 gives 5, and 0 rows give the column count.
        if (data.getRowCount() > 1)
        {
            return data.getRowCount();
        }
        else
        {
            return data.getColumnCount();
        }
    }

    /**
     * This adds all values of a category data item set, overwriting existing values with the same keys.
     * 
     * @param cd category.
     */
    public CategoryData add(CategoryData cd)
    {
        // cd is only read. Its cells are written column by column into this dataset.
        DefaultCategoryDataset dataSet = cd.getCategory();
        for (int i = 0; i < dataSet.getColumnCount(); i++)
        {
            for (int j = 0; j < dataSet.getRowCount(); j++)
            {
                data.setValue(dataSet.getValue(j, i), dataSet.getRowKey(j), dataSet.getColumnKey(i));
            }
        }
        return this;
    }

    /**
     * This will set the value at the row key and column key.
     * 
     * @param number
     * @param rowKey
     * @param columnKey
     */
    public CategoryData add(Number number, Comparable rowKey, Comparable columnKey)
    {
        data.setValue(number, rowKey, columnKey);
        return this;
    }

    /**
     * This will set the value at the row key and column key.
     * 
     * @param value
     * @param rowKey
     * @param columnKey
     */
    public CategoryData add(double value, Comparable rowKey, Comparable columnKey)
    {
        data.setValue(value, rowKey, columnKey);
        return this;
    }

    /**
     * Category - getValue gets the value at the row key and the column key.
     * 
     * @param rowKey
     * @param columnKey
     * @return Number of the value
     */
    public Number getValue(Comparable rowKey, Comparable columnKey)
    {
        return data.getValue(rowKey, columnKey);
    }

    /**
     * Category - getValue implementation allows access to value.
     * 
     * @param rowNum
     * @param columnNum
     * @return Number value.
     */
    public Number getValue(int rowNum, int columnNum)
    {
        return data.getValue(rowNum, columnNum);
    }

    /**
     * Get row by key. This is the same as {@link #getRow(Comparable)}.
     * 
     * @param rowKey
     * @return
     */
    public CategoryDataRow getAt(String rowKey)
    {
        return getRow(rowKey);
    }

    /**
     * Get row by index. This is the same as {@link #getRow(int)}.
     * 
     * @param rowNum
     * @return
     */
    public CategoryDataRow getAt(int rowNum)
    {
        return getRow(rowNum);
    }

    /**
     * Get value by index.
     * 
     * @param rowNum
     * @param columnNum
     * @return
     */
    public Number getAt(int rowNum, int columnNum)
    {
        return getValue(rowNum, columnNum);
    }

    /**
     * Get value by key.
     * 
     * @param rowKey
     * @param columnKey
     * @return
     */
    public Number getAt(String rowKey, String columnKey)
    {
        return getValue(rowKey, columnKey);
    }

    /**
     * CategoryData - getColumn returns the column at the given key.
     * 
     * @param columnKey
     * @return Data category
     */
    public List<Number> getColumn(Comparable columnKey)
    {
        return getColumn(data.getColumnIndex(columnKey));
    }

    /**
     * Get a column using the integer index. This is the same as {@link #getColumn(int)}.
     * 
     * @param columnNum index
     * @return column data.
     */
    public List<Number> getColumnByNum(int columnNum)
    {
        return getColumn(columnNum);
    }

    /**
     * Get column names.
     * 
     * @return a list of column names.
     */
    public List getColumnNames()
    {
        return data.getColumnKeys();
    }

    /**
     * Get row names.
     * 
     * @return a list of row names.
     */
    public List getRowNames()
    {
        return data.getRowKeys();
    }

    /**
     * CategoryData - getColumn returns the column at the given index.
     * 
     * @param columnNum
     * @return Data category
     */
    public List<Number> getColumn(int columnNum)
    {
        List<Number> columnData = new ArrayList<Number>();
        for (int row = 0; row < data.getRowCount(); row++)
        {
            columnData.add(data.getValue(row, columnNum));
        }
        return columnData;
    }

    public CategoryDataRow getRowByName(String name)
    {
        return getRow(data.getRowIndex(name));
    }

    public CategoryDataRow getRowByNum(int columnNum)
    {
        return getRow(columnNum);
    }

    public CategoryDataRow getRow(Comparable name)
    {
        return getRow(data.getRowIndex(name));
    }

    public CategoryDataRow getRow(int dataIndex)
    {
        // Column keys are turned into strings. Keys with equal string forms collapse into one map
        // entry, and the last such column wins. The row inherits this object's attributes.
        List objKeys = data.getColumnKeys();
        List<String> columnKeys = new ArrayList<String>(objKeys.size());
        for (Object colKey : objKeys)
        {
            columnKeys.add(colKey.toString());
        }
        Map<String, Number> values = new LinkedHashMap<String, Number>(columnKeys.size());
        for (int col = 0; col < data.getColumnCount(); col++)
        {
            values.put(columnKeys.get(col), data.getValue(dataIndex, col));
        }

        CategoryDataRow row = new CategoryDataRow(data.getRowKey(dataIndex).toString(), values);
        row.setAttributes(this);
        return row;
    }

    /**
     * toTable with default rowLabel.
     */
    public TableData toTable(boolean transpose)
    {
        return toTable(transpose, null);
    }

    /**
     * Return Table view of Category Data.
     * 
     * @param transpose
     * @param rowLabel
     * @return
     */
    public TableData toTable(boolean transpose, String rowLabel)
    {
        TableData table = new TableData(getName(), TableData.TableSegment.ROWS);
        table.setAttributes(this);

        // Styles only the first column, where the category names sit. The script comes from the
        // application properties.
        table.addLowPriorityCellStyleScript(
                "if(col==0) " + App.getProperties().getProperty("global.category.name.style.script"));
        if (transpose)
        {
            // Transposed: each original column becomes a table row, and the original row keys
            // become the value columns.
            table.addColumn("Category", String.class);

            for (Object rowKey : data.getRowKeys())
            {
                table.addColumn(rowKey.toString(), Number.class);
            }
            List<Comparable<?>> columnKeys = data.getColumnKeys();
            for (int column = 0; column < data.getColumnCount(); column++)
            {
                // One extra slot holds the category label ahead of the values.
                List<Object> rowObj = new ArrayList<Object>(data.getRowCount() + 1);
                rowObj.add(columnKeys.get(column).toString());
                for (int row = 0; row < data.getRowCount(); row++)
                {
                    rowObj.add(data.getValue(row, column));
                }
                table.addRow(rowObj);
            }
        }
        else
        {
            // A null row label yields an empty header.
            table.addColumn(rowLabel != null ? rowLabel : "", Comparable.class);

            for (Object columnKey : data.getColumnKeys())
            {
                table.addColumn(columnKey.toString(), Number.class);
            }
            List<Comparable<?>> rowKeys = data.getRowKeys();
            for (int row = 0; row < data.getRowCount(); row++)
            {
                List<Object> rowObj = new ArrayList<Object>(data.getColumnCount() + 1);
                rowObj.add(rowKeys.get(row).toString());
                for (int column = 0; column < data.getColumnCount(); column++)
                {
                    rowObj.add(data.getValue(row, column));
                }
                table.addRow(rowObj);
            }
        }

        return table;
    }

    @Override
    public String toString(ViewLogger vl)
    {
        return HtmlRenderer.render(toTable(false), vl);
    }

    @Override
    public String toString()
    {
        return HtmlRenderer.render(toTable(false), ViewLogger.get());
    }

    public CategoryData sort(String colstr)
    {
        data.sort(colstr, false);
        return this;
    }

    /**
     * Will sort the values in the column specified.
     * 
     * @param colstr
     * @param transpose will transpose data then sort.
     * @return this sorted Data.
     */
    public CategoryData sort(String colstr, boolean transpose)
    {
        // Here colstr names an original row: the data is transposed, sorted by that column, then
        // transposed back. Each transpose builds a new dataset with the default sorted setting,
        // not this object's flags.
        if (transpose)
        {
            data = transpose().getCategory();
            data.sort(colstr, false);
            data = transpose().getCategory();
        }
        else
        {
            data.sort(colstr, false);
        }
        return this;
    }

    @Override
    public TableData toTable()
    {
        return DataUtils.toTable(this, new FormatOptions());
    }

    public CategoryData transpose()
    {
        // The result uses the default sorted constructor, not this object's sort flags.
        CategoryData result = new CategoryData(getName());
        result.setAttributes(this);
        List<Comparable> columnNames = getColumnNames();
        List<Comparable> rowNames = getRowNames();
        for (int row = 0; row < getRowCount(); row++)
        {
            for (int col = 0; col < getColumnCount(); col++)
            {
                // Cell (row, col) moves to (col, row), so a 2x3 table becomes 3x2.
                result.add(getValue(row, col), columnNames.get(col), rowNames.get(row));
            }
        }
        return result;
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public Iterator<Map> iterator()
    {
        List<Map> ret = new ArrayList<Map>();

        getColumnNames();
        List<String> rowNames = getRowNames();
        for (int row = 0; row < getRowCount(); row++)
        {
            LinkedHashMap rowValues = new LinkedHashMap();
            // The row name goes in first under "_RowName"; a column with that same name overwrites
            // it.
            rowValues.put("_RowName", rowNames.get(row));
            rowValues.putAll(getRow(row).getValues());
            ret.add(rowValues);
        }
        return ret.iterator();

    }

    public CategoryData removeColumn(String columnKey)
    {
        data.removeColumn(columnKey);
        return this;
    }

    public CategoryData removeColumn(int col)
    {
        // -1 selects the last column, so with 4 columns it removes index 3. Indexes at or past the
        // end are ignored; other negatives go to the dataset.
        if (col == -1)
        {
            col = data.getColumnCount() - 1;
        }
        if (col < data.getColumnCount())
        {
            data.removeColumn(col);
        }
        return this;
    }

    public CategoryData removeRow(String rowKey)
    {
        data.removeRow(rowKey);
        return this;
    }

    public CategoryData removeRow(int row)
    {
        // Same -1 and past-the-end rules as removeColumn(int).
        if (row == -1)
        {
            row = data.getRowCount() - 1;
        }
        if (row < data.getRowCount())
        {
            data.removeRow(row);
        }
        return this;
    }

    @SuppressWarnings("rawtypes")
    public Comparable getColumnName(int col)
    {
        return data.getColumnKey(col);
    }

    @SuppressWarnings("rawtypes")
    public Comparable getRowName(int row)
    {
        return data.getRowKey(row);
    }

    public int getColumnNum(Comparable columnKey)
    {
        return data.getColumnIndex(columnKey);
    }

    public int getRowNum(Comparable rowKey)
    {
        return data.getRowIndex(rowKey);
    }

    public CategoryData leftShift(CategoryData category)
    {
        return add(category);
    }

    public boolean isRowSorted()
    {
        return rowSort;
    }

    public boolean isColumnSorted()
    {
        return columnSort;
    }

    /**
     * Replaces the data with the given rows. The first entry of each row is its name, the remaining numeric entries
     * are the column values.
     */
    public CategoryData setValues(List<LinkedHashMap> rows)
    {
        // The old data is discarded before the null check, so null rows leave an empty dataset
        // built with the stored sort flags.
        this.data = new DefaultCategoryDataset(isRowSorted(), isColumnSorted());
        if (rows == null)
        {
            return this;
        }
        for (@SuppressWarnings("unchecked")
        LinkedHashMap<String, Object> row : rows)
        {
            Iterator<Map.Entry<String, Object>> columns = row.entrySet().iterator();
            if (columns.hasNext())
            {
                // The first entry's value is the row name, whatever its key. Later entries become
                // columns by key, and non-numeric values are skipped. Rows with no entries are
                // ignored, and repeated row names write into the same row.
                String rowName = columns.next().getValue().toString();
                while (columns.hasNext())
                {
                    Map.Entry<String, Object> colValues = columns.next();
                    if (colValues.getValue() instanceof Number)
                    {
                        add((Number) colValues.getValue(), rowName, colValues.getKey());
                    }
                }
            }
        }
        return this;
    }

}
