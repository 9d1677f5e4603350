// Stand-in for org.jfree.data.category.DefaultCategoryDataset of the patched JFreeChart 1.0.x this code was built
// against (no such release is served). It replaces the 1.0.19 class with the same public members plus: row keys
// and/or column keys kept in their natural order (new DefaultCategoryDataset(rowSorted[, columnSorted])),
// isSorted() and sort(spec, transpose), which reorders the rows (or, transposed, the columns) by their values.
package org.jfree.data.category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.DefaultKeyedValues2D;
import org.jfree.data.SortSpec;
import org.jfree.data.general.AbstractDataset;
import org.jfree.util.PublicCloneable;

public class DefaultCategoryDataset extends AbstractDataset implements CategoryDataset, PublicCloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private DefaultKeyedValues2D data;
    private boolean rowSorted;
    private boolean columnSorted;

    public DefaultCategoryDataset() {
        this(false, false);
    }

    /** Rows kept in key order if sorted; columns in the order they are added. */
    public DefaultCategoryDataset(boolean sorted) {
        this(sorted, false);
    }

    public DefaultCategoryDataset(boolean rowSorted, boolean columnSorted) {
        this.rowSorted = rowSorted;
        this.columnSorted = columnSorted;
        this.data = new DefaultKeyedValues2D(rowSorted);
    }

    /** True if the rows are kept in key order. */
    public boolean isSorted() {
        return rowSorted;
    }

    /**
     * Reorders the rows by the columns the spec names (column 0 is the row key, 1 the first column), or with
     * transpose the columns by the rows it names (0 the column key, 1 the first row). The new order stays: rows (or
     * columns) are no longer kept in key order.
     */
    @SuppressWarnings("unchecked")
    public void sort(String spec, boolean transpose) {
        List<Comparable> rows = new ArrayList<>(getRowKeys());
        List<Comparable> cols = new ArrayList<>(getColumnKeys());
        if (transpose) {
            cols.sort(SortSpec.<Comparable>comparator(spec, (c, i) -> i == 0 ? c
                    : (i <= rows.size() ? getValue(rows.get(i - 1), c) : null)));
            columnSorted = false;
        } else {
            // The row key is column 0, and column i is the value under the i-th current column
            // key; an index past the last column gives null for every row. For example, with
            // columns A and B, the spec "2d" orders rows by their value under B, largest first,
            // with nulls last because descending reverses the nulls-first rule.
            rows.sort(SortSpec.<Comparable>comparator(spec, (r, i) -> i == 0 ? r
                    : (i <= cols.size() ? getValue(r, cols.get(i - 1)) : null)));
            rowSorted = false;
        }
        rebuild(rows, cols);
        fireDatasetChanged();
    }

    private void rebuild(List<Comparable> rows, List<Comparable> cols) {
        DefaultKeyedValues2D old = data;
        data = new DefaultKeyedValues2D(rowSorted);
        for (Comparable r : rows) {
            for (Comparable c : cols) {
                data.setValue(old.getValue(r, c), r, c);
            }
        }
    }

    /** Puts a newly added column key in order when columns are kept sorted. */
    @SuppressWarnings("unchecked")
    private void added(boolean newColumn) {
        // Only this class re-sorts column keys: each new column rebuilds the whole table in
        // natural key order, whereas 1.0.19's DefaultKeyedValues2D can sort only its rows and
        // appends columns in the order they come.
        if (columnSorted && newColumn) {
            List<Comparable> cols = new ArrayList<>(getColumnKeys());
            cols.sort(null);
            rebuild(new ArrayList<>(getRowKeys()), cols);
        }
        fireDatasetChanged();
    }

    @Override
    public int getRowCount() {
        return data.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return data.getColumnCount();
    }

    @Override
    public Number getValue(int row, int column) {
        return data.getValue(row, column);
    }

    @Override
    public Comparable getRowKey(int row) {
        return data.getRowKey(row);
    }

    @Override
    public int getRowIndex(Comparable key) {
        return data.getRowIndex(key);
    }

    @Override
    public List getRowKeys() {
        return data.getRowKeys();
    }

    @Override
    public Comparable getColumnKey(int column) {
        return data.getColumnKey(column);
    }

    @Override
    public int getColumnIndex(Comparable key) {
        return data.getColumnIndex(key);
    }

    @Override
    public List getColumnKeys() {
        return data.getColumnKeys();
    }

    @Override
    public Number getValue(Comparable rowKey, Comparable columnKey) {
        return data.getValue(rowKey, columnKey);
    }

    public void addValue(Number value, Comparable rowKey, Comparable columnKey) {
        setValue(value, rowKey, columnKey);
    }

    public void addValue(double value, Comparable rowKey, Comparable columnKey) {
        setValue(Double.valueOf(value), rowKey, columnKey);
    }

    public void setValue(Number value, Comparable rowKey, Comparable columnKey) {
        // The column is looked up before setValue adds it, so added() can tell a new column from
        // an existing one.
        boolean newColumn = data.getColumnIndex(columnKey) < 0;
        data.setValue(value, rowKey, columnKey);
        added(newColumn);
    }

    public void setValue(double value, Comparable rowKey, Comparable columnKey) {
        setValue(Double.valueOf(value), rowKey, columnKey);
    }

    public void incrementValue(double value, Comparable rowKey, Comparable columnKey) {
        double existing = 0.0;
        Number n = getValue(rowKey, columnKey);
        if (n != null)
            existing = n.doubleValue();
        setValue(existing + value, rowKey, columnKey);
    }

    public void removeValue(Comparable rowKey, Comparable columnKey) {
        data.removeValue(rowKey, columnKey);
        fireDatasetChanged();
    }

    public void removeRow(int rowIndex) {
        data.removeRow(rowIndex);
        fireDatasetChanged();
    }

    public void removeRow(Comparable rowKey) {
        data.removeRow(rowKey);
        fireDatasetChanged();
    }

    public void removeColumn(int columnIndex) {
        data.removeColumn(columnIndex);
        fireDatasetChanged();
    }

    public void removeColumn(Comparable columnKey) {
        data.removeColumn(columnKey);
        fireDatasetChanged();
    }

    public void clear() {
        data.clear();
        fireDatasetChanged();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof CategoryDataset))
            return false;
        CategoryDataset that = (CategoryDataset) obj;
        if (!getRowKeys().equals(that.getRowKeys()) || !getColumnKeys().equals(that.getColumnKeys()))
            return false;
        for (int r = 0; r < getRowCount(); r++) {
            for (int c = 0; c < getColumnCount(); c++) {
                Number v1 = getValue(r, c), v2 = that.getValue(r, c);
                if (v1 == null ? v2 != null : !v1.equals(v2))
                    return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DefaultCategoryDataset clone = (DefaultCategoryDataset) super.clone();
        clone.data = (DefaultKeyedValues2D) data.clone();
        return clone;
    }
}
